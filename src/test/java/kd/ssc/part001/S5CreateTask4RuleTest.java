package kd.ssc.part001;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson2.JSONObject;

import kd.ssc.testing.Scenario;

/**
 * S5: a bill operation named by a task rule creates one task per successful bill and rule, from the bill's
 * own submit (the operation task bound to operations) or through the task service. The rule is the one the
 * generation-rule form saved in the same run.
 */
public class S5CreateTask4RuleTest {
    private final Scenario run = Scenario.run("S5_rulecreate");

    @Test
    public void configuredOperationsCreateTasksOfTheirRule() {
        JSONObject rule = run.effects(0, "insert").stream().filter(e -> "task_taskbill".equals(e.getString("entity")))
                .findFirst().get();
        List<JSONObject> submitted = run.effects(1, "insert");
        assertEquals(1, submitted.size());
        assertEquals("3001", submitted.get(0).getJSONObject("row").getString("billid"));
        assertEquals(rule.getLongValue("id"), submitted.get(0).getJSONObject("row").getLongValue("billtype"));
        assertEquals(20, submitted.get(0).getJSONObject("row").getIntValue("tasktypeid"));
        assertEquals("audit", submitted.get(0).getJSONObject("row").getString("executeoprtnumber"));
        // an operation no rule names, and a bill no task bill binds: nothing
        assertTrue(run.effects(2, "insert").isEmpty());
        assertTrue(run.effects(3, "insert").isEmpty());
        // the audit rule gives the other task type
        assertEquals(21, run.effects(4, "insert").get(0).getJSONObject("row").getIntValue("tasktypeid"));
        // the task service creates the task of another bill
        assertEquals("3002", run.effects(5, "insert").get(0).getJSONObject("row").getString("billid"));
    }
}
