/*
 * Lists the features of the smart quality-check model, each pairing a feature key string with a
 * localized display label. Callers get a label either from a constant or, through the static
 * lookup, from a raw key string.
 */
package kd.ssc.task.common.smartscheme;

import kd.bos.dataentity.resource.ResManager;

public enum AlgorithmDetailEnum {

    extract_num("extract_num", "提单人历史提单数量", "SmartSchemeAlgorithmRpt_3"),
    department("department", "提单人部门", "SmartSchemeAlgorithmRpt_4"),
    if_exemption("if_exemption", "是否为免审单据", "SmartSchemeAlgorithmRpt_5"),
    create_month("create_month", "任务创建时间（月份）", "SmartSchemeAlgorithmRpt_6"),
    accuracy("accuracy", "审核人历史50条质检任务准确率(%)", "SmartSchemeAlgorithmRpt_7"),
    job("job", "提单人岗位", "SmartSchemeAlgorithmRpt_8"),
    organization("organization", "提单人所属组织形态", "SmartSchemeAlgorithmRpt_9"),
    share_num("share_num", "审核人历史共享任务数量", "SmartSchemeAlgorithmRpt_10"),
    credit_score("credit_score", "提单人信用分", "SmartSchemeAlgorithmRpt_11"),
    record_type("record_type", "单据类型", "SmartSchemeAlgorithmRpt_12"),
    user("user", "审核人所属用户组", "AlgorithmDetailEnum_13"),
    project("project", "包含费用项目/业务项目", "AlgorithmDetailEnum_14"),
    task_type("task_type", "任务类型", "AlgorithmDetailEnum_15"),
    sum("sum", "单据金额", "AlgorithmDetailEnum_16"),
    /**
     * The key here is "num", not the constant name, so getName("nums") finds no match and returns
     * an empty string.
     */
    nums("num", "单据明细行数量", "AlgorithmDetailEnum_17"),
    if_return("if_return", "是否有暂挂、打回记录", "AlgorithmDetailEnum_18");

    private String feature;

    private String name;

    private String resKey;

    AlgorithmDetailEnum(String feature, String name, final String resKey) {
        this.feature = feature;
        this.name = name;
        this.resKey = resKey;
    }

    public String getName() {
        // The label is loaded through ResManager with the Chinese text, this constant's resKey and
        // the ssc-task-formplugin resource project.
        return ResManager.loadKDString(name, resKey, "ssc-task-formplugin");
    }

    /**
     * Linear scan comparing keys with equals, where the first match wins; an unknown or null key
     * yields an empty string rather than an exception.
     */
    public static String getName(String feature) {
        for (AlgorithmDetailEnum e : AlgorithmDetailEnum.values()) {
            if (e.feature.equals(feature)) {
                return ResManager.loadKDString(e.name, e.resKey, "ssc-task-formplugin");
            }
        }
        return "";
    }
}
