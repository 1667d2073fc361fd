/*
 * Holds two checks for multi-level task flows. closedLoopCheck walks the node graph depth-first
 * from the start nodes, or from a given node's children. It uses the visited list as the current
 * path and reports true as soon as a child already on that path is reached. isPartaskOnProcessing
 * decides whether a flow is running for an sscid and bill type. It reads the task parameter
 * isEnableModifyTaskBill and consults instance status, plus live tasks when that parameter is
 * enabled.
 */
package kd.ssc.task.partask.util;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.ssc.config.TaskParamHelper;
import kd.ssc.task.partask.meta.ParTaskFlowNodeMeta;
import kd.ssc.task.partask.service.ParTaskFlowService;
import kd.ssc.task.partask.service.impl.ParTaskFlowServiceImpl;

/**
 * 多级任务流程验证工具类
 */
public class ParTaskFlowVerifyUtil {

    /**
     * A shared static service used only by closedLoopCheck; judgeProcessingByInst builds its own
     * instance.
     */
    private static ParTaskFlowService parTaskFlowService = new ParTaskFlowServiceImpl();

    /**
     * 多级任务流程闭环验证
     *
     * @param map       缓存数据：当前多级任务流程定义及实例子单据模板的节点定义、各节点关系
     * @param nodeDefId 当前验证的节点id
     * @param visited   历史验证的闭环节点及其状态
     * @return 发现闭环返回true
     */
    public static boolean closedLoopCheck(Map<String, ParTaskFlowNodeMeta> map, String nodeDefId, List<String> visited) {
        List<String> childIdList;

        // 1、首次验证，取得其开始节点，放至集合中统一验证，直至该集合为空，
        // 即当前节点为父或者当前流程无节点（只有开始结束，可验证通过），此时直接返回当前执行结果
        if (StringUtils.isEmpty(nodeDefId)) {
            childIdList = parTaskFlowService.getStartNodeFromDefMap(map);
        } else {
            childIdList = parTaskFlowService.getChildFromDefMap(map, nodeDefId);
        }

        // 当前父节点全部验证完成，没有发现闭环：
        // 1、开始节点下钻的闭环验证，则代表当前流程验证结束，当前为无闭环的已发布流程或全部闭环的设计流程
        // 2、当前节点下钻的闭环验证=设计时正常生成；发布时统一验证及下钻的叶子节点验证完成，无异常返回
        if (childIdList.isEmpty()) {
            // For a node with no children this returns false. At the top-level call, with an empty
            // nodeDefId, an empty start list returns true.
            return StringUtils.isEmpty(nodeDefId);
        }

        for (String childDefId : childIdList) {
            // A child already on the current path closes a cycle. It is appended again, so for
            // A→B→A the list ends as [A, B, A], showing the loop.
            if (visited.contains(childDefId)) {
                visited.add(childDefId);
                return true;
            }

            // 每次进入子节点验证，都会将该节点放入历史记录中，并在验证结束之后，将其移除，方便之后的验证
            visited.add(childDefId);
            boolean res = closedLoopCheck(map, childDefId, visited);
            if (res) {
                return true;
            }
            // Removing the child after its subtree finishes unwinds the path, so two branches
            // sharing a descendant are not reported as a cycle. The caller must therefore pass a
            // mutable list.
            visited.remove(childDefId);
        }

        return false;
    }

    /**
     * 多级任务正在运行中，及源头任务单据正在运行中
     */
    public static boolean isPartaskOnProcessing(Long sscid, Long billtype) {
        // Only the exact string "true" enables the bill-change mode; any other value, including
        // null, leaves it off.
        String value = TaskParamHelper.getTaskParamByName("isEnableModifyTaskBill");
        boolean enableEditTaskBill = false;
        if ("true".equals(value)){
            enableEditTaskBill = true;
        }

        if (enableEditTaskBill) {
            // 支持源头单据变更，只有源头业务单据已经结束，方可重新生成多级任务
            boolean inst = judgeProcessingByInst(sscid, billtype);
            boolean task = judgeProcessingByTask(sscid, billtype);
            // In bill-change mode a flow counts as running only if an instance has status "0" and
            // at least one task_task row exists for the same sscid and bill type.
            return  inst && task;
        }
        // 其中，在多级任务流程实例基础上，任务单据状态变化为：
        // 1、扫描或提交单据任务，实例为处理中，即判定为多级任务正在进行中
        // 2、审批通过或者提交重扫时，实例处理成功，可去多级，不改异常信息，后续会有其他取消重推
        // 3、审批不通过或提交重扫，实例无变化
        return judgeProcessingByInst(sscid, billtype);
    }

    private static boolean judgeProcessingByTask(Long sscid, Long billtype) {
        return QueryServiceHelper.exists("task_task", new QFilter[]{
                new QFilter("sscid", "=", sscid),
                new QFilter("billtype", "=", billtype)});
    }

    private static boolean judgeProcessingByInst(Long sscid, Long billtype) {
        ParTaskFlowService taskFlowService = new ParTaskFlowServiceImpl();
        // Instances are matched by flowcode against every flow definition found for the sscid and
        // bill type.
        java.util.List<Long> defIds = taskFlowService.findAllParTaskFlowDef(sscid, billtype);
        DynamicObjectCollection instStatus = QueryServiceHelper.query("task_partaskinst",
                "ptstatus", new QFilter[]{new QFilter("flowcode", "in", defIds)});
        if (instStatus == null || instStatus.isEmpty()) {
            return false;
        }

        for (DynamicObject dyo : instStatus) {
            // The first instance whose ptstatus reads "0" makes the flow count as running; no
            // instances at all gives false.
            if ("0".equals(dyo.getString("ptstatus"))) {
                return true;
            }
        }
        return false;
    }
}
