/*
 * Runs F57_exceptionmark, where step 0 records a refusal message quoting '成功', then two updates
 * and two inserts. Each history row comes from an insert effect; the second insert must be
 * task_exceptionhistory.
 */
package kd.ssc.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson2.JSONObject;

import kd.ssc.testing.Scenario;

/** Marking exceptions as passed: refused while a selected record already succeeded, else each gets a history row. */
public class F57ExceptionMarkPassTest {
    @Test
    public void markPassRefusesSucceededRowsAndWritesHistory() {
        Scenario run = Scenario.run("F57_exceptionmark");
        assertTrue(run.effects(0, "message").get(0).getString("text").contains("'成功'"));
        List<JSONObject> updates = run.effects(0, "update");
        assertEquals(2, updates.size());
        // compensatestatus is written as the string "2" on the first update.
        assertEquals("2", updates.get(0).getJSONObject("changed").getString("compensatestatus"));
        List<JSONObject> inserts = run.effects(0, "insert");
        assertEquals(2, inserts.size());
        assertEquals("task_exceptionhistory", inserts.get(1).getString("entity"));
    }
}
