/*
 * Lists four prediction algorithms, each pairing a lowercase number with a localized name, and
 * getByNumber turns a stored number back into its constant.
 */
package kd.ssc.smartApproval.enums;

import kd.ssc.enums.MultiLangEnumBridge;

public enum AlgriModelNameEnum {

    UNPASS("unpass",new MultiLangEnumBridge("预测审核结果算法", "AlgriModelNameEnum_0", "ssc-task-common")),
    WITHDRAWAL("withdrawal",new MultiLangEnumBridge("预测批退原因算法", "AlgriModelNameEnum_1", "ssc-task-common")),
    OPERATION("operation",new MultiLangEnumBridge("预测操作项算法", "AlgriModelNameEnum_2", "ssc-task-common")),
    BREAKRULE("breakrule",new MultiLangEnumBridge("预测信用扣分项算法", "AlgriModelNameEnum_3", "ssc-task-common"));

    private String number;
    private MultiLangEnumBridge bridge;

    AlgriModelNameEnum(String number,MultiLangEnumBridge bridge){
        this.number = number;
        this.bridge = bridge;
    }

    public String getNumber() {
        return number;
    }

    public MultiLangEnumBridge getBridge() {
        return bridge;
    }

    /**
     * Does a linear, case-sensitive match on number. A null or unknown number returns null,
     * because equals on a non-null number never matches null.
     */
    public static AlgriModelNameEnum getByNumber(String number){
        for (AlgriModelNameEnum nameEnum : values()){
            if (nameEnum.number.equals(number)){
                return nameEnum;
            }
        }
        return null;
    }
}
