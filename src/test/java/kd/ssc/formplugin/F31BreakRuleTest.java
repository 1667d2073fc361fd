/*
 * Runs the breach-marking scenario and checks step 0. The first model write must load the stored
 * rule list [51], records 61 and 62 must be deleted, and one record must be inserted with
 * subscorerule 42 for histaskid 301.
 */
package kd.ssc.formplugin;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import com.alibaba.fastjson2.JSONObject;

import kd.ssc.testing.Scenario;

/** Credit breach marking: the task's stored rules fill the form; save replaces that task's records with the picks. */
public class F31BreakRuleTest {
    @Test
    public void saveReplacesOnlyThisTasksBreachRecords() {
        Scenario run = Scenario.run("F31_breakrule");
        assertEquals("[51]", run.effects(0, "model").get(0).getJSONArray("value").toJSONString());
        List<Long> deleted = run.effects(0, "delete").stream().map(d -> d.getLong("id")).collect(Collectors.toList());
        // The deleted ids are compared as a list string, so their order counts.
        assertEquals("[61, 62]", deleted.toString());
        List<JSONObject> inserts = run.effects(0, "insert");
        assertEquals(1, inserts.size());
        assertEquals(42L, inserts.get(0).getJSONObject("row").getLongValue("subscorerule"));
        assertEquals(301L, inserts.get(0).getJSONObject("row").getLongValue("histaskid"));
    }
}
