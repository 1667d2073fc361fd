/*
 * Names two operation rules by their string values, "CreateTask" and "CreateParTask".
 */
package kd.ssc.enums;

public enum OpreationRuleEnum {
    Task("CreateTask"),
    ParTask("CreateParTask");
    private String value;
    private OpreationRuleEnum(String value){
        this.value = value;
    }
    public String getValue(){
        return value;
    }
}
