/*
 * Runs the withdraw scenario's five steps and checks their boolean results and recorded effects.
 * Step 0 is refused, and step 1 succeeds and stops one compensation record. Step 3 re-creates a
 * task and gives it back to its handler, and step 4 fails with a message.
 */
package kd.ssc.part001;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson2.JSONObject;

import kd.ssc.testing.Scenario;

/** S7: withdraw checks and the re-creation of a withdrawn task for its former handler. */
public class S7TaskWithdrawTest {
    private final Scenario run = Scenario.run("S7_withdraw");

    @Test
    public void withdrawIsRefusedWhileATaskIsPendingAndStopsOpenCompensation() {
        assertEquals(false, run.result(0).getBoolean("value"));
        assertEquals(true, run.result(1).getBoolean("value"));
        // only the open record (601) is stopped and copied to the history; 602 was stopped already
        assertEquals(1, run.effects(1, "update").size());
        assertEquals("3", run.effects(1, "update").get(0).getJSONObject("changed").getString("compensatestatus"));
        assertEquals(1, run.effects(1, "insert").size());
        assertEquals(true, run.result(2).getBoolean("value"));
    }

    @Test
    public void withdrawnTaskIsRecreatedAndGivenToItsHandler() {
        assertEquals(true, run.result(3).getBoolean("value"));
        assertEquals(880009L, run.effects(3, "service").get(0).getLongValue("taskId"));
        assertEquals(9101L, run.effects(3, "delete").get(0).getLongValue("id"));
        // Step 3 updates more than one entity, so the task change is found by the entity name
        // task_task rather than by its position.
        JSONObject assigned = run.effects(3, "update").stream()
                .filter(u -> "task_task".equals(u.getString("entity"))).findFirst().get().getJSONObject("changed");
        assertEquals(7, assigned.getIntValue("personid"));
        assertEquals(31, assigned.getIntValue("usergroup"));
        assertEquals("1", assigned.getString("pooltype"));
        assertEquals("所选任务不存在，请刷新任务列表", run.result(4).getString("message"));
    }
}
