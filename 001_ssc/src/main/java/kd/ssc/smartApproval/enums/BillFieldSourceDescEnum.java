/*
 * Maps each bill field name that the prediction model uses to a caption explaining it. Each
 * constant's name equals its fieldName text. Its caption is resolved through MultiLangEnumBridge
 * every time getDescription is called, so the text follows the current language.
 * getDescriptionByName scans the constants in declaration order and returns the first match.
 */
package kd.ssc.smartApproval.enums;

import kd.ssc.enums.MultiLangEnumBridge;

/**
 * The explanation shown for each bill field (see BillFieldSourceEnum) that the approval
 * prediction model takes as an influence factor.
 */
public enum BillFieldSourceDescEnum {
    /**
     * The second bridge argument is the resource id in group ssc-task-common; if an id is renamed,
     * the lookup finds no resource under the new id and falls back to the default Chinese text.
     */
    fmoney("fmoney", new MultiLangEnumBridge("报销单据的报销金额", "BillFieldSourceDescEnum_0", "ssc-task-common")),
    ffeetype("ffeetype", new MultiLangEnumBridge("单据的业务类型（费用类型）", "BillFieldSourceDescEnum_1", "ssc-task-common")),
    fisneedimage("fisneedimage", new MultiLangEnumBridge("单据是否需要上传影像", "BillFieldSourceDescEnum_2", "ssc-task-common")),
    /**
     * fid is the name under which the task id is uploaded, since TaskDataUploadHelper.toBody
     * renames taskid to fid; that is why its caption describes the task id.
     */
    fid("fid", new MultiLangEnumBridge("共享任务的ID", "BillFieldSourceDescEnum_3", "ssc-task-common")),
    fbilltypeid("fbilltypeid", new MultiLangEnumBridge("任务对应的业务单据类型", "BillFieldSourceDescEnum_4", "ssc-task-common")),
    forgid("forgid", new MultiLangEnumBridge("单据所属的组织", "BillFieldSourceDescEnum_5", "ssc-task-common")),
    fsscid("fsscid", new MultiLangEnumBridge("任务所属的共享中心", "BillFieldSourceDescEnum_6", "ssc-task-common")),
    fimageok("fimageok", new MultiLangEnumBridge("影像是否已上传并检查通过", "BillFieldSourceDescEnum_7", "ssc-task-common")),
    fcreatorid("fcreatorid", new MultiLangEnumBridge("单据的创建人", "BillFieldSourceDescEnum_8", "ssc-task-common")),
    fcreatetime("fcreatetime", new MultiLangEnumBridge("单据的创建时间", "BillFieldSourceDescEnum_9", "ssc-task-common")),
    frecordtype("frecordtype", new MultiLangEnumBridge("单据类型", "BillFieldSourceDescEnum_10", "ssc-task-common")),
    fcreditlevel("fcreditlevel", new MultiLangEnumBridge("提单人的信用等级", "BillFieldSourceDescEnum_11", "ssc-task-common")),
    fcreditvalue("fcreditvalue", new MultiLangEnumBridge("提单人的信用分数", "BillFieldSourceDescEnum_12", "ssc-task-common")),
    fuser("fuser", new MultiLangEnumBridge("提单人", "BillFieldSourceDescEnum_13", "ssc-task-common")),
    funqualifiedtotalnum("funqualifiedtotalnum", new MultiLangEnumBridge("提单人历史单据的总不合格次数", "BillFieldSourceDescEnum_14", "ssc-task-common")),
    fyzjimported("fyzjimported", new MultiLangEnumBridge("提单人是否由云之家同步", "BillFieldSourceDescEnum_15", "ssc-task-common")),
    forgpatternid("forgpatternid", new MultiLangEnumBridge("单据组织的组织形态", "BillFieldSourceDescEnum_16", "ssc-task-common")),
    fispurchase("fispurchase", new MultiLangEnumBridge("单据组织是否采购组织", "BillFieldSourceDescEnum_17", "ssc-task-common")),
    fissale("fissale", new MultiLangEnumBridge("单据组织是否销售组织", "BillFieldSourceDescEnum_18", "ssc-task-common")),
    fisinventory("fisinventory", new MultiLangEnumBridge("单据组织是否库存组织", "BillFieldSourceDescEnum_19", "ssc-task-common")),
    fisaccounting("fisaccounting", new MultiLangEnumBridge("单据组织是否核算组织", "BillFieldSourceDescEnum_20", "ssc-task-common")),
    /**
     * The suffixes _org and _user set the creation times of the bill's organisation and of the
     * submitter's user apart from fcreatetime, which is the bill's own.
     */
    fcreatetime_org("fcreatetime_org", new MultiLangEnumBridge("单据组织的创建时间", "BillFieldSourceDescEnum_21", "ssc-task-common")),
    fisbizorg("fisbizorg", new MultiLangEnumBridge("单据组织是否业务组织", "BillFieldSourceDescEnum_22", "ssc-task-common")),
    fgender("fgender", new MultiLangEnumBridge("提单人的性别", "BillFieldSourceDescEnum_23", "ssc-task-common")),
    fusertype("fusertype", new MultiLangEnumBridge("提单人的人员类型", "BillFieldSourceDescEnum_24", "ssc-task-common")),
    fcreatetime_user("fcreatetime_user", new MultiLangEnumBridge("提单人用户的创建时间", "BillFieldSourceDescEnum_25", "ssc-task-common")),
    fstate("fstate", new MultiLangEnumBridge("任务的最终审核状态", "BillFieldSourceDescEnum_26", "ssc-task-common")),
    fwithdrawal("fwithdrawal", new MultiLangEnumBridge("审核不通过时的批退原因", "BillFieldSourceDescEnum_27", "ssc-task-common")),
    fbreakrule("fbreakrule", new MultiLangEnumBridge("审核通过但存在的问题项", "BillFieldSourceDescEnum_28", "ssc-task-common")),
    foperation("foperation", new MultiLangEnumBridge("审核不通过时的操作类型", "BillFieldSourceDescEnum_29", "ssc-task-common")),
    fruleresult("fruleresult", new MultiLangEnumBridge("智能数据洞察的检查结果", "BillFieldSourceDescEnum_30", "ssc-task-common"));

    /**
     * For all 31 constants this equals name(), but lookups compare against this field, not the
     * constant name.
     */
    private final String fieldName;

    private final MultiLangEnumBridge bridge;

    BillFieldSourceDescEnum(String fieldName, MultiLangEnumBridge bridge) {
        this.fieldName = fieldName;
        this.bridge = bridge;
    }

    public String getFieldName() {
        return fieldName;
    }

    /**
     * Goes through the bridge on every call rather than caching, so the same constant can give
     * different text when the language changes.
     */
    public String getDescription() {
        return bridge.loadKDString();
    }

    /**
     * The explanation of the field; an empty text for an unknown field.
     */
    public static String getDescriptionByName(String fieldName) {
        // A linear scan over the 31 constants; a null fieldName matches nothing, because equals is
        // called on the constant's own field.
        for (BillFieldSourceDescEnum item : values()) {
            if (item.fieldName.equals(fieldName)) {
                return item.getDescription();
            }
        }
        // Returns empty rather than null, so the result can be shown or joined without a null
        // check.
        return "";
    }
}
