/*
 * Looks up a shared centre's SLA initialisation record and picks the shared centre for a new bill.
 * The picker takes the centres the bill's organisation is delegated to, from the accounting view
 * into the shared-centre view, and keeps the first centre the user may act on. Both methods query
 * the platform on every call, with no caching.
 */
package kd.ssc.sla;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * SLA 公共查询：共享中心的 SLA 初始化设置，以及提单人所属的共享中心。
 */
public class SlaUtil {

    private static final String ENTITY_SLA_INIT = "sla_init_new";
    private static final String FIELDS_SLA_INIT = "id,org,isfinishinit,accountingorg,standardcurrency,exratetable";
    /**
     * 组织视图：核算组织与共享中心。
     */
    private static final String VIEW_ACCOUNTING = "10";
    private static final String VIEW_SSC = "12";

    private SlaUtil() {
    }

    /**
     * 共享中心的 SLA 初始化设置（isfinishinit、accountingorg、standardcurrency、exratetable）；未设置时为 null。
     */
    public static DynamicObject getSscInitData(long sscOrgId) {
        return BusinessDataServiceHelper.loadSingle(ENTITY_SLA_INIT, FIELDS_SLA_INIT,
                new QFilter[]{new QFilter("org", "=", sscOrgId)});
    }

    /**
     * 提单人的共享中心：当前组织委托到的共享中心中，用户对该表单有指定权限的第一个。
     *
     * @param orgId      提单组织
     * @param userId     提单人
     * @param permItemId 权限项
     * @param entityId   表单标识
     * @return 共享中心 id 文本；找不到时为空串
     */
    public static String getSscOrgOnNew(long orgId, long userId, String permItemId, String entityId) {
        // Ids come back in the service's order, and that order decides which centre wins when
        // several qualify.
        List<Long> sscIds = OrgUnitServiceHelper.getAllToOrg(VIEW_ACCOUNTING, VIEW_SSC, orgId, true);
        if (sscIds == null || sscIds.isEmpty()) {
            return "";
        }
        HasPermOrgResult permOrgs = PermissionServiceHelper.getAllPermOrgs(userId, VIEW_SSC, "ssc", entityId, permItemId);
        // Super users and holders of all-organisation permission take the first centre in the list
        // without further checks.
        boolean all = permOrgs.hasAllOrgPerm() || PermissionServiceHelper.isSuperUser(userId);
        List<Long> permitted = permOrgs.getHasPermOrgs();
        for (Long sscId : sscIds) {
            // Otherwise a centre must appear in the permitted list, and a null list permits none.
            if (all || (permitted != null && permitted.contains(sscId))) {
                return String.valueOf(sscId);
            }
        }
        return "";
    }
}
