package kd.ssc.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.ssc.testing.Scenario;

/**
 * F03: the approval page embeds the task's bill and history; the history binds this system's approval record to the
 * task's bill; a task without a process shows none; "submit and next" opens the next task of the pool.
 */
public class F03ApprovalHistoryTest {
    private final Scenario run = Scenario.run("F03_approvalhistory");

    @Test
    public void recordBoundToTheBillOfATaskInProcess() {
        assertEquals("5000001699", run.effects(0, "control").get(1).getString("businessKey"));
        assertTrue(run.effects(1, "control").isEmpty());
    }

    @Test
    public void approvalPageEmbedsTheBillAndItsHistory() {
        java.util.List<com.alibaba.fastjson2.JSONObject> forms = run.effects(2, "form");
        assertEquals("er_dailybill", forms.get(0).getString("formId"));
        assertEquals("5000001699", forms.get(0).getString("pkId"));
        assertEquals("task_approvalhistory", forms.get(1).getString("formId"));
        // until the embedded bill reports back, toolbar actions wait
        assertEquals("页面未加载完全，请稍后重试...", run.effects(2, "message").get(0).getString("text"));
    }

    @Test
    public void submitAndNextPausesTheTaskAndOpensTheNextOfThePool() {
        assertEquals("0", run.effects(3, "update").get(0).getJSONObject("changed").getString("state"));
        com.alibaba.fastjson2.JSONObject next = run.effects(3, "form").stream()
            .filter(f -> "InCurrentForm".equals(f.getString("showType"))).findFirst().get();
        assertEquals("task_approve", next.getString("formId"));
        com.alibaba.fastjson2.JSONObject params = next.getJSONObject("params");
        assertEquals(5000001603L, params.getLongValue("taskid"));
        // ids, as the next page reads them
        assertEquals(Long.valueOf(5000000011L), params.get("tasktypeid"));
        assertEquals(Long.valueOf(100L), Long.valueOf(((Number) params.get("sscid")).longValue()));
        // the list it was opened from is closed by now: nothing to refresh
        assertEquals("return", run.result(3).getString("effect"));
    }

    @Test
    public void returnToTheCentreThatFailsSaysSo() {
        // the instance's start task is found nowhere, so the return rolls back
        assertEquals("退回失败：根据开始节点获取历史任务失败", run.effects(4, "message").get(0).getString("text"));
    }
}
