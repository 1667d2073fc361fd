/*
 * Reads workflow history and task-rule settings through platform query services and keeps no state
 * between calls. One method finds the task rule entry of a bill type for a task type and returns
 * the sign-off flag of its linked child rule. The other starts from a historical workflow task and
 * collects the users who left approval comments on other nodes of the same process instance.
 */
package kd.ssc.task.business.helper;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

public class WorkFlowInfoHelper {
    private static final String WF_HITASKINST = "wf_hitaskinst";
    private static final String WF_HICOMMENT = "wf_hicomment";

    /**
     * 单据会签规则
     *
     * @param billTypeId 单据类别_ID
     * @param taskTypeId 任务类别_ID
     * @return 是否会签
     */
    public static boolean getIsSame(long billTypeId, long taskTypeId) {
        //是否会签
        boolean isSame = false;
        //查询指定单据会签规则
        QFilter qFilter1 = new QFilter("id", "=", billTypeId);
        QFilter qFilter2 = new QFilter("entryentity.tasktype", "=", taskTypeId);
        // Matches the bill by id and an entry row by task type; only the first returned row is
        // used, and its child key selects the rule record that holds the flag.
        DynamicObjectCollection taskRuleBillClos = QueryServiceHelper.query("task_taskbill"
                , "id,entryentity.childpkid as childPkId,entryentity.tasktype as taskTypeId"
                , new QFilter[]{qFilter1, qFilter2});
        //获取规则设置
        if (CollectionUtils.isNotEmpty(taskRuleBillClos)) {
            DynamicObject taskRuleBill = taskRuleBillClos.get(0);
            DynamicObject taskCreateRule = BusinessDataServiceHelper.loadSingle(taskRuleBill.getLong("childpkid"), "task_taskbill_child", "id,issame");
            isSame = taskCreateRule.getBoolean("issame");
        }
        // With no matching row, the default false is returned.
        return isSame;
    }

    /**
     * 获取上一节点办理此活动的人员
     *
     * @param wfTaskId 任务
     * @return 用户ID集合
     */
    public static Set<Long> getAheadHandlerOfSSCNode(long wfTaskId) {

        QFilter idFilter = new QFilter("id", "=", wfTaskId);
        // The process instance ties this task to the comment history, and the definition key names
        // the task's own node, so its comments can be dropped below.
        DynamicObject taskInst = QueryServiceHelper.queryOne(WF_HITASKINST, "processinstanceid,taskdefinitionkey", idFilter.toArray());
        if (taskInst == null) {
            return null;
        }
        Long proInstId = taskInst.getLong("processinstanceid");
        QFilter commentFilter = new QFilter("processinstanceid", "=", proInstId);
        commentFilter.and(new QFilter("type", "=", "comment"));
        commentFilter.and(new QFilter("category", "=", "SSCApprove"));
        DynamicObjectCollection hiCommentColl = QueryServiceHelper.query(WF_HICOMMENT, "userid,taskid,activityid", commentFilter.toArray());
        if (hiCommentColl.size() < 1) {
            return null;
        }
        String activityId = taskInst.getString("taskdefinitionkey");
        if (StringUtils.isNotEmpty(activityId)) {
            // Comments made on the current task's node are removed, leaving the distinct users of
            // every other node with SSCApprove comments in the process. Null is returned when the
            // task is missing, when there are no such comments, when the node key is empty, or
            // when only the current node commented.
            hiCommentColl.removeIf(hi -> activityId.equals(hi.getString("activityid")));
            if (hiCommentColl.size() > 0) {
                return hiCommentColl.stream().map(hi -> hi.getLong("userid")).collect(Collectors.toSet());
            }
        }
        return null;
    }
}
