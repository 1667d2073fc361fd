/*
 * Runs S11_fixchecktask, where step 0 returns the new task id and inserts a task_task row and a
 * task_partaskinstnode row. Inserts are found by entity name, so their order within the step does
 * not matter. Steps 1 and 2 are refused calls whose results are error messages.
 */
package kd.ssc.part001;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson2.JSONObject;

import kd.ssc.testing.Scenario;

/** S11: an approved history task of a failed multi-level flow pushes its review task again. */
public class S11FixCheckTaskTest {
    /**
     * JUnit builds a fresh instance per test, so the scenario runs once for each test method.
     */
    private final Scenario run = Scenario.run("S11_fixchecktask");

    @Test
    public void reviewTaskIsCreatedOnTheNextNode() {
        long taskId = run.result(0).getLongValue("value");
        JSONObject task = run.effects(0, "insert").stream().filter(l -> "task_task".equals(l.getString("entity")))
                .findFirst().get().getJSONObject("row");
        // The inserted task row must carry the id returned by step 0, which ties the result to the
        // saved row.
        assertEquals(taskId, task.getLongValue("id"));
        assertEquals(72, task.getIntValue("tasktypeid"));
        JSONObject node = run.effects(0, "insert").stream().filter(l -> "task_partaskinstnode".equals(l.getString("entity")))
                .findFirst().get().getJSONObject("row");
        // nodedefid Review_2_72 ends with the same 72 as the task's tasktypeid.
        assertEquals("Review_2_72", node.getString("nodedefid"));
        // The first update of step 0 sets ptstatus to 0.
        assertEquals(0, run.effects(0, "update").get(0).getJSONObject("changed").getIntValue("ptstatus"));
    }

    @Test
    public void rejectedOrRepeatedTaskIsRefused() {
        // Step 1 must be refused with 审核不通过 and step 2 with 请勿重复生成.
        assertTrue(run.result(1).getString("message").contains("审核不通过"));
        assertTrue(run.result(2).getString("message").contains("请勿重复生成"));
    }
}
