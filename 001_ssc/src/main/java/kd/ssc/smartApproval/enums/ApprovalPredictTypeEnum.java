/*
 * Codes the four prediction types as the string digits "0" to "3", which are read back through
 * getValue.
 */
package kd.ssc.smartApproval.enums;

public enum ApprovalPredictTypeEnum {

    Unpass("0"),//不通过
    Withdrawal("1"),//批退
    Operation("2"),//不通过的操作类型
    Breakrule("3");//不通过项

    private String value ;
    private  ApprovalPredictTypeEnum(String val){
        this.value = val;
    }
    public String getValue(){
        return this.value;
    }
}
