/*
 * Runs F65_taskprogress and expects two rows, one per organisation. Company A has one task each in
 * todeal, handling and completed.
 */
package kd.ssc.formplugin;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import kd.ssc.testing.Scenario;

/** Task progress by organisation: manual, non-sample tasks of the centre split into to-assign, in-hand and done. */
public class F65TaskProgressReportTest {
    @Test
    public void splitsEachOrgsTasksByPool() {
        JSONArray rows = Scenario.run("F65_taskprogress").result(0).getJSONArray("value");
        assertEquals(2, rows.size());
        JSONObject a = rows.getJSONObject(0);
        assertEquals("Company A", a.getString("orgname"));
        assertEquals(1, a.getIntValue("todeal"));
        assertEquals(1, a.getIntValue("handling"));
        assertEquals(1, a.getIntValue("completed"));
        JSONObject b = rows.getJSONObject(1);
        // 50.0 rather than 0.5 shows that completedpercent is scaled to 0..100; the 1e-6 tolerance
        // absorbs division rounding.
        assertEquals(50.0, b.getDoubleValue("completedpercent"), 1e-6);
    }
}
