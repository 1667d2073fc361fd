/*
 * Each test reads the effects recorded for one step of the F01_asktask scenario, step 0 for
 * fetching and step 1 for the my-tasks actions. The tests pick effects by kind and by list
 * position, so the order in which they are recorded is part of what is checked.
 */
package kd.ssc.formplugin;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kd.ssc.testing.Scenario;

/** F01: fetching tasks refuses a zero count, then takes the oldest tasks the rules allow; passing from my tasks needs one task type, then asks the opinion. */
public class F01TaskAskTest {
    /**
     * JUnit 4 makes a new instance for every test method, so Scenario.run is called again for each
     * test.
     */
    private final Scenario run = Scenario.run("F01_asktask");

    @Test
    public void zeroCountIsRefusedThenTheTwoOldestTasksAreFetched() {
        assertEquals("不能拉取负数和零条任务", run.effects(0, "message").get(0).getString("text"));
        // Only updates that hand a task to person 5000000011 count as fetched, kept in the order
        // they were recorded.
        java.util.List<Long> fetched = run.effects(0, "update").stream()
            .filter(u -> u.getJSONObject("changed").getLongValue("personid") == 5000000011L)
            .map(u -> u.getLong("id")).collect(java.util.stream.Collectors.toList());
        assertEquals(java.util.Arrays.asList(5000001501L, 5000001502L), fetched);
        // The count in the success text must agree with the two fetched tasks.
        assertEquals("成功获取2条任务。", run.effects(0, "close").get(0).getJSONObject("returnData").getString("success"));
    }

    @Test
    public void passNeedsOneTaskTypeThenAsksForTheOpinion() {
        assertEquals("您选择的数据中包含不同种类的任务类型,请选择同一种类的任务类型数据。", run.effects(1, "message").get(0).getString("text"));
        // The first form of step 1 is the opinion dialog, and its params carry the selected task
        // id.
        com.alibaba.fastjson2.JSONObject dialog = run.effects(1, "form").get(0);
        assertEquals("task_taskapprevalmessage", dialog.getString("formId"));
        assertEquals(5000001511L, dialog.getJSONObject("params").getJSONArray("taskids").getLongValue(0));
    }

    @Test
    public void rejectOffersOnlyTheReasonsOfTheBillAndTaskType() {
        // Step 1's forms are read by position: 0 is the opinion, 1 the reject reasons, 2 pause and
        // 3 rescan.
        com.alibaba.fastjson2.JSONObject dialog = run.effects(1, "form").get(1);
        assertEquals("task_approvalwithdrawal", dialog.getString("formId"));
        String filter = dialog.getJSONArray("listFilters").getString(0);
        // Using contains lets other clauses appear in the filter, and the filter text serves as
        // the failure message.
        org.junit.Assert.assertTrue(filter, filter.contains("id in (5000000701)"));
    }

    @Test
    public void pauseAndRescanOfferOnlyEnabledReasons() {
        com.alibaba.fastjson2.JSONObject pending = run.effects(1, "form").get(2);
        assertEquals("task_approvalpending", pending.getString("formId"));
        String filter = pending.getJSONArray("listFilters").getString(0);
        org.junit.Assert.assertTrue(filter, filter.contains("id in (5000000721)"));
        com.alibaba.fastjson2.JSONObject rescan = run.effects(1, "form").get(3);
        assertEquals("task_approvalrescan", rescan.getString("formId"));
        filter = rescan.getJSONArray("listFilters").getString(0);
        org.junit.Assert.assertTrue(filter, filter.contains("id in (5000000731)"));
    }

    @Test
    public void rejectionReasonsThatCannotBeSavedAreReported() {
        // the chosen reasons name a task no longer in the pool
        assertEquals("error", run.result(1).getString("effect"));
    }
}
