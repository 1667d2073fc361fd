/*
 * Names the sources of a credit change; each source has a localized name from its bridge and a
 * string code. getSource turns a stored code back into its constant.
 */
package kd.ssc.enums;

public enum CreditModifySourceEnum {

    SSCAUDIT(new MultiLangEnumBridge("共享审核"      , "CreditModifySourceEnum_0", "ssc-task-common"), "2"),
    IMAGEEXPIRED(new MultiLangEnumBridge("影像超期"      , "CreditModifySourceEnum_1","ssc-task-common"), "3"),
    QUALITYTASK(new MultiLangEnumBridge("质检任务"      , "CreditModifySourceEnum_2","ssc-task-common"), "4")
    ;
    private MultiLangEnumBridge bridge = null;
    private String value;

    CreditModifySourceEnum(MultiLangEnumBridge bridge, String value){
        this.bridge = bridge;
        this.value = value;
    }

    public String getName(){
        return this.bridge.loadKDString();
    }

    public String getValue(){
        return this.value;
    }

    /**
     * Matches by code; for example, "3" gives IMAGEEXPIRED. Any other code, null included, returns
     * null, so callers must check the result.
     */
    public static CreditModifySourceEnum getSource(String source){
        for(CreditModifySourceEnum sourceEnum : CreditModifySourceEnum.values()){
            if(sourceEnum.getValue().equals(source)){
                return sourceEnum;
            }
        }
        return null;
    }

}
