/*
 * Holds the string keys that the performance-assessment code uses for entities, fields, entry
 * entities and category codes, plus a helper that joins field keys into one comma-separated select
 * list. Most indicator keys come in four parallel families, one per prefix po, cp, lr and cc. Each
 * family has an achieve id, a weight, a target entry, a unit and a target type, so code handling
 * one indicator can switch keys by prefix alone. Category codes are plain strings that repeat
 * across categories, so a code only has meaning together with the field it came from.
 */
package kd.ssc.constant.achieve;

public class AchieveConstant {

    public static final String SSC_ACHIEVESCHEME = "ssc_achievescheme";
    public static final String SSC_USERONDUTYTIME="ssc_userondutytime";
    public static final String SSC_USERTIMESELECT="ssc_usertimeselect";
    public static final String SSC_ASSESSPERIOD="ssc_assessperiod";
    public static final String SSC_WORKLOADONLINE="ssc_workloadonline";
    public static final String SSC_ACHIEVEEVALUTE="ssc_achieveevalute";
    public static final String SSC_ACHIEVETARGET="ssc_achievetarget";
    public static final String SSC_TASKEFFECTQUALITY="ssc_taskeffectquality";
    public static final String SSC_EMPLOYEEACHIEVERPT="ssc_employeeachieverpt";
    public static final String SSC_EXTRAPOINT="ssc_extrapoints";
    public static final String SSC_ACHIEVEEXCEPTION = "ssc_achieveexception";
    public static final String SSC_ACHIEVELOGDETAIL = "ssc_achievelogdetail";
    
    /**
     * category: 考核对象
     */
    public static final String GROUP = "1";
    /**
     * GROUP, USER and ROLE hold "1" to "3", the same strings as MONTH, QUARTER and HALFYEAR below,
     * so an assessment-object code and a period code cannot be told apart by value alone.
     */
    public static final String USER = "2";
    public static final String ROLE = "3";
    

    /**
     * category: 任务量上线
     */
    public static final String MONTH = "1";
    public static final String QUARTER = "2";
    public static final String HALFYEAR = "3";
    public static final String YEAR = "4";
    
    /**
     * scheme: 考核方案
     */
    public static final String GROUP_IDS = "groupids";
    /**
     * The *_ACHIEVE and *_WEIGHT keys below pair up by prefix, giving one achieve reference and
     * one weight per indicator; adding an indicator means adding a key to every family.
     */
    public static final String USER_IDS = "userids";
    public static final String ROLE_IDS = "roleids";
    public static final String PO_ACHIEVE = "poachieveid";
    public static final String CP_ACHIEVE = "cpachieveid";
    public static final String LR_ACHIEVE = "lrachieveid";
    public static final String CC_ACHIEVE = "ccachieveid";
    public static final String PO_WEIGHT = "poweight";
    public static final String CP_WEIGHT = "cpweight";
    public static final String LR_WEIGHT = "lrweight";
    public static final String CC_WEIGHT = "ccweight";

    /**
     * evaluate 考核评价
     */
    public static final String ASSESSOBJECT = "assessobject";
    public static final String ASSESSNAME = "assessname";
    
    /**
     * target 目标配置
     */
    public static final String PO_ACHIEVE_ENTRY = "entryentity_po";
    public static final String CP_ACHIEVE_ENTRY = "entryentity_cp";
    public static final String LR_ACHIEVE_ENTRY = "entryentity_lr";
    public static final String CC_ACHIEVE_ENTRY = "entryentity_cc";
    
    /**
     * effectquality 任务的时效和质量评价
     */
    public static final String PO_ACHIEVE_UNIT = "pounitid";
    public static final String CP_ACHIEVE_UNIT = "cpunitid";
    public static final String LR_ACHIEVE_UNIT = "lrunitid";
    public static final String CC_ACHIEVE_UNIT = "ccunitid";
    public static final String PEROID_MONTH = "assess_month";
    public static final String PEROID_QUARTER = "assess_quarter";
    public static final String PEROID_HALFYEAR = "assess_halfyear";
    public static final String PEROID_YEAR = "assess_year";
    public static final String UNTIID = "unitid";
    
    /**
     * 任务处理完成体系考核的时效（paoe、paop、pabe、papp）
     */
    public static final String PO_ACHIEVE_TARGETTYPE = "potargettype";
    public static final String CP_ACHIEVE_TARGETTYPE = "cptargettype";
    public static final String LR_ACHIEVE_TARGETTYPE = "lrtargettype";
    public static final String CC_ACHIEVE_TARGETTYPE = "cctargettype";

    /**
     * Joins the given keys with commas and no spaces. For example, buildSelectField(UNTIID,
     * PO_ACHIEVE_UNIT) gives "unitid,pounitid". A null element is written as the text "null".
     */
    public static String buildSelectField(String... fields) {
        return String.join(",", fields);
    }
}
