/*
 * Maps three organisation pattern constants to the integer codes that getValue returns.
 */
package kd.ssc.task.common;

public enum OrgpatternEnum {
    Company(1),
    BranchCompany(2),
    Group(7);

    private int pattern;

    OrgpatternEnum(int value) {
        this.pattern = value;
    }

    public int getValue(){
        return this.pattern;
    }
}
