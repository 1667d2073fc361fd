/*
 * Runs F67_wftime and expects two inserts in step 0, plus a message that starts with 补偿统计成功. The
 * row for person 2 is found by searching each row's JSON text, and must hold count 2 and timemax
 * 1.5.
 */
package kd.ssc.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson2.JSONObject;

import kd.ssc.testing.Scenario;

/** Compensating approval-time statistics for a day: per node and person, the count, total and longest wait. */
public class F67WfTimeStatisticsTest {
    @Test
    public void compensationSavesOneRowPerNodeAndPersonOfThatDay() {
        Scenario run = Scenario.run("F67_wftime");
        List<JSONObject> inserts = run.effects(0, "insert");
        assertEquals(2, inserts.size());
        JSONObject alice = inserts.stream().filter(i -> i.toJSONString().contains("\"personid\":2")).findFirst().get();
        // The row's JSON is passed as the assertion message, so a failure prints the whole row.
        assertTrue(alice.toJSONString(), alice.toJSONString().contains("\"count\":2"));
        assertTrue(alice.toJSONString(), alice.toJSONString().contains("\"timemax\":1.5"));
        assertTrue(run.effects(0, "message").get(0).getString("text").startsWith("补偿统计成功"));
    }
}
