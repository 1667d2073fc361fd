/*
 * Reads and writes credit settings on workflow nodes. It checks whether an SSC approval node has
 * its creditcontrol_ssc custom parameter set to "true". It also gets and sets the
 * creditSubScoreInfo process variable that TaskCreditHelper fills with per-node JSON records. Both
 * credit-control checks find the node's taskdefinitionkey, one from the task_wftask row of a
 * history task and the other from a task's assign id through wf_hitaskinst, and then read the
 * node's definition. A null Boolean means the key, node or parameter could not be found.
 */
package kd.ssc.task.business.helper;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.engine.dynprocess.freeflow.WFAuditTask;
import kd.bos.workflow.engine.dynprocess.freeflow.WFCustomParam;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowElement;

public class WorkFlowCreditHelper {

    private static final Log log = LogFactory.getLog(WorkFlowCreditHelper.class);
    private static final String CREDIT_CONTROL = "creditcontrol_ssc";
    private static final String CREDIT_SUBSCORE_INFO = "creditSubScoreInfo";

    /**
     * Returns true or false from the node parameter, or null when no task_wftask row or key exists
     * for the history task.
     */
    public static Boolean isOpenCreditControlByHisTask(long historyTaskId) {
        String taskDefinitionKey = getTaskDefinitionKey(historyTaskId);
        if (StringUtils.isEmpty(taskDefinitionKey)) {
            return null;
        }
        return isOpenCreditControl(taskDefinitionKey);
    }

    private static Boolean isOpenCreditControl(String taskDefinitionKey) {
        if (StringUtils.isEmpty(taskDefinitionKey)) {
            return null;
        }
        // The process definition key is the part before "_SSCApprove", e.g. "billflow_SSCApprove1"
        // gives "billflow".
        String processDefinitionKey = taskDefinitionKey.substring(0, taskDefinitionKey.indexOf("_SSCApprove"));
        List<WFFlowElement> elements = WorkflowServiceHelper.getProcessElements(processDefinitionKey, null);
        for (WFFlowElement element : elements) {
            // Node ids are matched to the task definition key ignoring case.
            if (!StringUtils.equalsIgnoreCase(element.getId(), taskDefinitionKey)) {
                continue;
            }
            List<WFCustomParam> customParams = ((WFAuditTask) element).getCustomParams();
            for (WFCustomParam customParam : customParams) {
                // 找到了
                if (StringUtils.equalsIgnoreCase(customParam.getNumber(), CREDIT_CONTROL)) {
                    // The first creditcontrol_ssc parameter decides; any value other than "true"
                    // (case ignored) gives false.
                    return StringUtils.equalsIgnoreCase(customParam.getValue(), "true");
                }
            }
        }
        // Reached when no node matches or the node has no creditcontrol_ssc parameter.
        return null;
    }

    public static Boolean isOpenCreditControlByTaskId(long taskId) {
        DynamicObject taskInfo = TaskCreditHelper.getTaskInfo(taskId);
        String assignId = taskInfo.getString("assignid");
        // A task with no workflow assignment gives null rather than false.
        if (StringUtils.isEmpty(assignId)) {
            return null;
        }
        DynamicObject wfTask = getWfHiTaskInst(Long.parseLong(assignId));
        if (wfTask == null) {
            return null;
        }
        String taskDefinitionKey = wfTask.getString("taskdefinitionkey");
        return isOpenCreditControl(taskDefinitionKey);
    }

    public static DynamicObject getWfHiTaskInst(long assignId) {
        // 获取流程节点id
        return QueryServiceHelper.queryOne("wf_hitaskinst", "name,processdefinitionid, processinstanceid, taskdefinitionkey",
                new QFilter[]{new QFilter("id", "=", assignId)});
    }

    private static String getTaskDefinitionKey(long historyTaskId) {
        // An empty string for a missing row is turned into null by the caller's isEmpty check.
        DynamicObject sscWfTask = QueryServiceHelper.queryOne("task_wftask", "taskdefinitionkey", new QFilter[]{new QFilter("taskhistoryid", "=", historyTaskId)});
        if (sscWfTask == null) {
            return "";
        }
        return sscWfTask.getString("taskdefinitionkey");
    }

    public static void updateWfVariable(Long procInstId, String value) {
        // Overwrites the whole variable; callers must pass the already merged JSON list.
        WorkflowServiceHelper.setProcessInstanceVariable(procInstId, CREDIT_SUBSCORE_INFO, value);
    }

    public static String getWfVariable(Long procInstId) {
        Map<String, Object> variablesByProcInstId = WorkflowServiceHelper.getVariablesByProcInstId(procInstId, new String[]{CREDIT_SUBSCORE_INFO});
        // Gives null when the variable is absent, which buildWfNodeCreditRecordDto treats as no
        // stored records.
        if (variablesByProcInstId != null && !variablesByProcInstId.isEmpty()) {
            return (String) variablesByProcInstId.get(CREDIT_SUBSCORE_INFO);
        }
        return null;
    }
}
