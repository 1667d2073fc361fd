/*
 * Looks up a source field's description through BillFieldSourceDescEnum, turning a null field name
 * or a missing description into an empty string so that callers never receive null.
 */
package kd.ssc.smartApproval.util;

import kd.ssc.smartApproval.enums.BillFieldSourceDescEnum;

/**
 * 业务单据来源字段的说明文字，供预测结果面板在影响因素下方展示。
 * 说明与模型详情页共用同一来源（BillFieldSourceDescEnum），按字段名（如 "fmoney"）查找。
 */
public class BillFieldExplanation {

    private BillFieldExplanation() {
    }

    /**
     * @param fieldName 来源字段名，如 "fmoney"、"fwithdrawal"
     * @return 字段说明；未知字段或空字段名返回空串，面板上即不显示说明
     */
    public static String get(String fieldName) {
        if (fieldName == null) {
            return "";
        }
        String description = BillFieldSourceDescEnum.getDescriptionByName(fieldName);
        return description == null ? "" : description;
    }
}
