/*
 * Queries over the pause reasons stored in task_pendingreason. One method collects the ids of all
 * enabled reasons, and another turns a list of reason ids into their names joined by semicolons.
 * saveTaskUnpass is deprecated and has an empty body.
 */
package kd.ssc.task.formplugin.util;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PendingSelectorUtil {

    /**
     * Takes no bill type or task type, so it returns the id of every enabled reason, and each id
     * appears once because a set is used.
     */
    public Set<Long> getPendingIdBybilltypeAndTasktype(){
        Set<Long> set = new HashSet<Long>(16);
        String selectField = "id";
        // The enable flag is compared with the string "1".
        QFilter enableFilter = new QFilter("enable", "=", "1");
        DynamicObjectCollection collection = QueryServiceHelper.query("ssc.PendingSelectorListPlugin.setData", "task_pendingreason", selectField, new QFilter[] { enableFilter}, null);

        for (int i = 0; i < collection.size(); i++) {
            set.add(((DynamicObject)collection.get(i)).getLong("id"));
        }
        return set;
    }

    /**
     * 已废弃, 无操作
     *
     * @param withdrawalIDList 反审核原因数组
     * @param taskId           任务Id
     */
    @Deprecated
    public void saveTaskUnpass(List<Long> withdrawalIDList, long taskId) {
    }

    /**
     *  将暂停原因[ID]转化为[描述]
     * @param withdrawalIDList 反审核原因数组
     */
    public String transformPending(List<Long> withdrawalIDList) {
        // An "in" filter over the given ids: ids with no matching row simply add nothing to the
        // result.
        QFilter idFilter = new QFilter("id", "in", withdrawalIDList);

        QFilter[] filters = new QFilter[] {idFilter};
        DynamicObjectCollection withdrawalcols = QueryServiceHelper.query("ssc.PendingSelectorListPlugin.saveTaskUnpass"
                , "task_pendingreason", "id,name", filters, null);
        StringBuilder withdrawalStr = new StringBuilder();
        // Returns an empty string when no id matches.
        if (null == withdrawalcols || withdrawalcols.isEmpty()) {
            return withdrawalStr.toString();
        }
        // The first name is written without a separator and every later one gets a ';' before it,
        // so three matches give "A;B;C" in query order.
        withdrawalStr.append(((DynamicObject)withdrawalcols.get(0)).getString("name"));
        for (int i = 1; i < withdrawalcols.size(); i++) {
            withdrawalStr.append(';').append(((DynamicObject)withdrawalcols.get(i)).getString("name"));
        }

        return withdrawalStr.toString();
    }
}
