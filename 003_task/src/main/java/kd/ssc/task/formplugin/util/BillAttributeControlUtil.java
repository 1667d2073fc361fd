/*
 * Works out which operation-menu and batch-operation-menu buttons to show for a bill type and task
 * type pair. getNeedShowButtonAps runs three steps in order: queryChildPKId finds the child key in
 * the task_taskbill entries that match both ids, getBillAttriConfigJson reads the stored JSON
 * config for that key from task_taskbill_child, and parseBillAttriConfJson turns the JSON into a
 * map keyed by button number. If a step finds nothing, the method returns the empty map at once,
 * so callers get an empty map rather than null when an id is not positive, no child row matches,
 * or no config is stored.
 */
package kd.ssc.task.formplugin.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 单据修改权限工具类
 */
public class BillAttributeControlUtil {
    /**
     * Shared logger: a failed child-key lookup is logged as an error, and a missing config is
     * logged at info level.
     */
    private final static Log log = LogFactory.getLog(BillAttributeControlUtil.class);

    /**
     * 按钮控制存储类型
     */
    private static Set<String> ctrlApTypes = new HashSet<>(2);
    static {
        /* 操作菜单、批量操作菜单 */
        ctrlApTypes.add("BarItemAp");
        ctrlApTypes.add("MBarItemAp");
    }

    /**
     * 获取展现的按钮配置
     *
     * @param billTpeId 单据类型ID
     * @param taskTypeId 任务类型ID
     * @return 按钮配置信息
     */
    public static Map<String, Map<String, Object>> getNeedShowButtonAps(long billTpeId, long taskTypeId) {
        // The same map is returned on every path, so every early exit returns it empty.
        Map<String, Map<String, Object>> buttonAps = new HashMap<>(8);

        // 单据类型、任务类型其中之一为空, 直接返回
        if (billTpeId <= 0 || taskTypeId <= 0) {
            return buttonAps;
        }

        // 查询 childpkid
        long childpkid = queryChildPKId(billTpeId, taskTypeId);
        // queryChildPKId returns 0 when no entry matches, so 0 is treated as a failed lookup.
        if (childpkid == 0) {
            log.error(String.format("BillAttributeControlUtil.queryChildPKId() Exception：billTpeId=%s, taskTypeId=%s, childpkid=%s",
                    billTpeId, taskTypeId, childpkid));
            return buttonAps;
        }

        // 获取billAttriConfigJson配置信息
        String billAttriConfJson = getBillAttriConfigJson(childpkid);
        // A null or empty string means no edit-permission setup exists for this pair, which is a
        // normal case, so it is logged only as info.
        if (StringUtils.isEmpty(billAttriConfJson)) {
            log.info(String.format("未配置单据修改权限 billTpeId=%s, taskTypeId=%s, childpkid=%s, billAttriconfJson=%s",
                    billTpeId, taskTypeId, childpkid, billAttriConfJson));
            return buttonAps;
        }

        parseBillAttriConfJson(buttonAps, billAttriConfJson);
        return buttonAps;
    }

    /**
     * 查询子KEY Pkid
     *
     * @param billTpeId 单据类型ID
     * @param taskTypeId 任务ID
     * @return 子单据主键, 未找到时为0
     */
    private static long queryChildPKId(long billTpeId, long taskTypeId) {
        // Stays 0 when the query returns no row, and the caller tests for that value.
        long childpkid = 0;
        // 单据类型过滤条件
        QFilter billIdFil = new QFilter("id", "=", billTpeId);
        // 任务类型过滤条件
        QFilter taskTypeIdFil = new QFilter("entryentity.tasktype", "=", taskTypeId);

        // The class's toString plus the method name gives a label for the query and does not
        // affect its result.
        String algoKey = BillAttributeControlUtil.class + "queryChildPKId()";
        // The two filters must both hold, and the limit of 1 means only the first matching entry's
        // childpkid is read, even if several entries share the task type.
        try (DataSet taskBillSet = QueryServiceHelper.queryDataSet(algoKey, "task_taskbill", "id,entryentity.childpkid childpkid", new QFilter[] { billIdFil, taskTypeIdFil }, null, 1)) {
            Iterator<Row> it = taskBillSet.iterator();
            if (it.hasNext()) {
                Row row = it.next();
                childpkid = row.getLong("childpkid");
            }
        }

        return childpkid;
    }

    /**
     * 获取单据配置信息
     *
     * @param childpkid 子KEY
     * @return 配置信息
     */
    private static String getBillAttriConfigJson(long childpkid) {
        // Stays null when no child row exists, which the caller's isEmpty check handles.
        String billAttriConfJson = null;
        QFilter childIdFil = new QFilter("id", "=", childpkid);
        String algoKey = BillAttributeControlUtil.class + "getNeedShowButtonAps()";
        try (DataSet childBillSet = QueryServiceHelper.queryDataSet(algoKey, "task_taskbill_child",
                "billattriconfigjson_tag", new QFilter[] { childIdFil }, null, 1)) {
            Iterator<Row> it = childBillSet.iterator();
            if (it.hasNext()) {
                Row row = it.next();
                billAttriConfJson = row.getString("billattriconfigjson_tag");
            }
        }
        return billAttriConfJson;
    }

    /**
     * 解析配置信息, 获取按钮配置信息
     *
     * @param buttonAps 展现按钮汇总信息
     * @param billAttriConfJson 配置信息
     */
    private static void parseBillAttriConfJson(Map<String, Map<String, Object>> buttonAps, String billAttriConfJson) {
        // The config is a JSON array, and each element becomes a generic map with keys such as
        // ctrlaptype, hide and ctrlapnumber.
        List<Map<String, Object>> selectedValue = SerializationUtils.fromJsonStringToList(billAttriConfJson, Map.class);
        for (Map<String, Object> ctrlApInfo : selectedValue) {
            // 控制组件类型
            String ctrlApType = (String) ctrlApInfo.get("ctrlaptype");
            // 是否隐藏
            Boolean hide = (Boolean) ctrlApInfo.get("hide");
            // 对于控制组件类型【操作菜单、批量操作菜单】，控制用途需要显示，否则不予显示
            if (!hide && ctrlApTypes.contains(ctrlApType)) {
                String ctrlApNum = (String) ctrlApInfo.get("ctrlapnumber");
                // 兼容点分割的层级形态: 取最后一段作为按钮标识
                if (ctrlApNum.indexOf('.') >= 0) {
                    int pointIndex = ctrlApNum.lastIndexOf('.');
                    ctrlApNum = ctrlApNum.substring(pointIndex + 1);
                }
                // If two entries end in the same last segment, the later one overwrites the
                // earlier one.
                buttonAps.put(ctrlApNum, ctrlApInfo);
            }
        }
    }
}
