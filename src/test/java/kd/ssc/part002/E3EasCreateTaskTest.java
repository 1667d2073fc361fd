/*
 * Creates tasks from EAS data in three steps. Step 0 maps the EAS applier to a user and copies the
 * assignment, process instance and subject onto the task. Step 1 falls back to the current user,
 * and step 2 ends in an error.
 */
package kd.ssc.part002;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson2.JSONObject;

import kd.ssc.testing.Scenario;

public class E3EasCreateTaskTest {
    @Test
    public void createsTasksFromEasDataWithMappedApplier() {
        Scenario s = Scenario.run("E3_eascreatetask");
        JSONObject t1 = s.effects(0, "insert").get(0).getJSONObject("row");
        assertEquals("12", t1.getString("creator")); // EASU12 mapped to user 12
        assertEquals("A1", t1.getString("assignid"));
        assertEquals("P1", t1.getString("procinstid"));
        assertEquals("Expense claim BX-001", t1.getString("subject"));
        assertEquals(11, s.effects(1, "insert").get(0).getJSONObject("row").getIntValue("creator")); // unmapped: current user
        assertEquals("error", s.result(2).getString("effect")); // unknown bill type
    }
}
