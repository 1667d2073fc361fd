/*
 * Returns the ids of the organizations that are financial shared service centers and that the user
 * may operate on. It first asks the permission service which organizations the user can reach,
 * then queries bos_org for organizations flagged as shared service centers, limiting them to the
 * permitted ids only when the user lacks access to all organizations.
 */
package kd.ssc.task.formplugin.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class SscUtil {
    public static final String SSC = "ssc";
    public static final String SOM = "som";

    public static List<Long> getAllPermSSC(Long userId, String entityName, String appId) {
        List<Long> sscList = new ArrayList<>(16);
        // 先要知道这个人对SSC共享单元有操作权限的组织(或者是超级管理员才能拥有所有组织权限)，
        // 然后缩小到这些组织里最终才开放其中是财务共享中心业务单元的那些组织
        final HasPermOrgResult hasPermOrgs = PermissionServiceHelper.getAllPermOrgs(userId, "12", appId, entityName,
                "47150e89000000ac", true);
        QFilter qFilter = null;
        // The id restriction is built only when the user has neither all-organization permission
        // nor super-user status; otherwise qFilter stays null and no id limit is added.
        if (!hasPermOrgs.hasAllOrgPerm() && !PermissionServiceHelper.isSuperUser(userId)) {
            qFilter = new QFilter("id", "in", hasPermOrgs.getHasPermOrgs());
        }
        // The shared-service-center flag is compared with the character '1'.
        QFilter qFilter2 = new QFilter("fisscc", "=", '1');
        QFilter[] filters = { qFilter, qFilter2 };
        // select财务中心
        String algoKey = SscUtil.class + ".getAllPermSSC()";
        try (DataSet orgDataSet = QueryServiceHelper.queryDataSet(algoKey, "bos_org", "id,name", filters, null)) {
            for (Row row : orgDataSet) {
                // Column 0 is id, because of the "id,name" select list.
                sscList.add(row.getLong(0));
            }
        }
        return sscList;
    }
}
