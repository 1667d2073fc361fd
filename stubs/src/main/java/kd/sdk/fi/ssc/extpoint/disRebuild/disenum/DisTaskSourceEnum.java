/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.sdk.fi.ssc.extpoint.disRebuild.disenum;

/** Where the tasks to distribute come from. */
public enum DisTaskSourceEnum {
    AUTO_DIS_1(1), AUTO_DIS_2(2), AUTO_DIS_3(3), GET_DIS_1(4);

    private final int value;

    DisTaskSourceEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
