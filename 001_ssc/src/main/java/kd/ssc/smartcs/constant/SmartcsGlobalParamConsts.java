/*
 * Field keys of the som_knowledge_global entity, which holds global smart customer service
 * parameters such as tenant, robot, skill and account IDs, pull time and a domain URL map.
 */
package kd.ssc.smartcs.constant;

/**
 * @description: 智能客服全局参数
 */
public class SmartcsGlobalParamConsts {

    public static final String ENTITYNAME = "som_knowledge_global";

    public static final String QX_TENANT_ID = "qxtenantid";

    public static final String ROBOT_ID = "robotid";

    public static final String TENANT_ID = "tenantid";

    public static final String SKILL_ID = "skillid";

    public static final String PULL_TIME = "pulltime";

    public static final String ACCOUNT_ID = "accountid";

    public static final String DOMAIN_URL_MAP = "domainurlmap";

}
