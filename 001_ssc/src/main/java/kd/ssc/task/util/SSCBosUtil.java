/*
 * Reads shared-service settings and answers metadata lookups. Settings resolve in a chain: the
 * one-argument form calls the two-argument form, which finds the root organization of org view
 * "12" and passes its id to the three-argument form. That form reads the app parameter for the
 * organization from cache and, when asked, falls back to the task_paramcontrol table through
 * getCtrlParam. The remaining methods return sets of form or entity ids from metadata, so
 * duplicate ids collapse.
 */
package kd.ssc.task.util;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.param.AppParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * bos工具类.
 *
 */

public class SSCBosUtil {
    private static final Log log = LogFactory.getLog("SSCBosUtil");

    /**
     * 查询共享中心设置信息
     *
     * @param key
     * @return
     */
    public static String getSscSettingInfo(String key) {
        // The cast holds because, with useTaskParam true, the result is always a String or null.
        return (String) SSCBosUtil.getSscSettingInfo(key, true);
    }

    /**
     * 查询组织视图根组织的设置信息
     *
     * @param key
     * @param useTaskParam 为空时是否使用任务参数控制表中的值
     * @return
     */
    public static Object getSscSettingInfo(String key, boolean useTaskParam) {
        OrgTreeParam orgTreeParam = new OrgTreeParam();
        orgTreeParam.setOrgViewNumber("12");
        Map<String, Object> rootInfoMap = OrgUnitServiceHelper.getTreeRootNodeMapById(orgTreeParam);
        // A missing root map or id gives orgId 0, which makes the next call skip the app parameter
        // and rely on the task parameter table alone.
        long orgId = (rootInfoMap != null && rootInfoMap.get("id") != null)
                ? (Long) rootInfoMap.get("id") : 0L;
        return SSCBosUtil.getSscSettingInfo(key, orgId, useTaskParam);
    }

    /**
     * 查询指定组织的设置信息
     *
     * @param key
     * @param orgId        组织 ID
     * @param useTaskParam 为空时是否使用任务参数控制表中的值
     * @return
     */
    public static Object getSscSettingInfo(String key, long orgId, boolean useTaskParam) {
        Object result = null;
        // Organization id 0 means no organization is known, so result stays null and only the
        // fallback below can supply a value.
        if (orgId != 0) {
            AppParam param = new AppParam("83bfebc8000020ac", "12", orgId, 0L);
            result = SystemParamServiceHelper.loadAppParameterFromCache(param, key);
        }

        // When useTaskParam is false, the cached value is returned as loaded: possibly null and
        // not necessarily a String.
        if (useTaskParam) {
            String settingInfo = result != null ? result.toString() : null;
            // Null and empty values both count as unset; a cached "" falls back to the
            // task_paramcontrol value for the same key.
            if (StringUtils.isEmpty(settingInfo)) {
                settingInfo = SSCBosUtil.getCtrlParam(key);
            }

            result = settingInfo;
        }
        return result;
    }

    /**
     * 通过单据编码查询表单id
     *
     * @param numbers
     * @return
     */
    public static Set<String> queryFormDesignByNumber(List<String> numbers) {
        Set<String> entityMainIds = new HashSet<>(16);
        // Collects the ids of bos_formmeta rows whose number is in the list; the set removes
        // duplicates.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bos_formmeta", "id",
                new QFilter("number", "in", numbers).toArray());
        entityMainIds.addAll(dynamicObjects.stream().map(d -> d.getString("id")).collect(Collectors.toList()));
        return entityMainIds;
    }

    /**
     * 通过实体id查询表单id
     *
     * @param entityIds
     * @return
     */
    public static Set<String> queryFormDesignByEntity(Collection<String> entityIds) {
        Set<String> entityMainIds = new HashSet<>(16);
        // Works like queryFormDesignByNumber but matches on basedatafield instead of number.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bos_formmeta", "id",
                new QFilter("basedatafield", "in", entityIds).toArray());
        entityMainIds.addAll(dynamicObjects.stream().map(d -> d.getString("id")).collect(Collectors.toList()));
        return entityMainIds;
    }

    /**
     * 通过表名查询实体.
     *
     * @param tableName
     * @return
     */
    public static Set<String> queryEntityByTable(String tableName) {
        final String algo = "queryEntityByTable";
        Set<String> entityMainIds = new HashSet<>(16);
        // Runs parameterized SQL against the meta route; try-with-resources closes the DataSet
        // even when iteration throws.
        try (DataSet dataSet = DB.queryDataSet(algo, DBRoute.meta,
                "SELECT fmainentityid FROM t_meta_entityinfo WHERE ftablename = ?;",
                new Object[]{tableName})) {
            for (Row row : dataSet) {
                entityMainIds.add(row.getString("fmainentityid"));
            }
        }
        return entityMainIds;
    }

    /**
     * 取参数分类值.
     *
     * @param key
     * @return
     */
    public static String getCtrlParam(String key) {
        String ctrlParam = null;
        // Any exception from the lookup or from reading paramvalue is logged, and the method
        // returns null instead of throwing.
        try {
            DynamicObject dynamicObject =
                    QueryServiceHelper.queryOne("task_paramcontrol", "paramvalue",
                            new QFilter[]{new QFilter("paramname", "=", key)});
            ctrlParam = dynamicObject.getString("paramvalue");
        } catch (Exception e) {
            log.error("参数-" + key + "的参数值为空。");
        }
        return ctrlParam;
    }
}
