/*
 * Runs one scenario and checks its recorded lines: step 0 writes state 0 and step 1 writes state
 * 13 back, along with a log row whose operationnum is 2. Step 2 returns a failure with code 102,
 * step 3 updates two rows, and step 4 writes tasklevelid 901 and a log row with bill type 71.
 */
package kd.ssc.part004;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import kd.ssc.testing.Scenario;

/** B5: pausing and resuming tasks (by task and by bill) and raising a bill's task priority. */
public class B5PausePriorityTest {
    /**
     * JUnit 4 creates a new instance for each test method, so the scenario is run again for each
     * of the two tests.
     */
    private final Scenario run = Scenario.run("B5_pause_priority");

    @Test
    public void pauseThenResumeRestoresTheOldState() {
        assertEquals("0", run.effects(0, "update").get(0).getJSONObject("changed").getString("state"));
        JSONObject resumed = run.effects(1, "update").get(0).getJSONObject("changed");
        assertEquals("13", resumed.getString("state"));
        assertEquals(2, run.effects(1, "insert").get(0).getJSONObject("row").getIntValue("operationnum"));
        JSONObject noReason = run.result(2).getJSONObject("value");
        assertEquals(false, noReason.getBoolean("success"));
        assertEquals("102", noReason.getString("code"));
        // by bill: the waiting (13) and re-upload (7) tasks are paused, the audited one is not
        List<JSONObject> paused = run.effects(3, "update");
        assertEquals(2, paused.size());
    }

    @Test
    public void priorityIsRaisedAndRecordedWithTheBillType() {
        assertEquals(901, run.effects(4, "update").get(0).getJSONObject("changed").getIntValue("tasklevelid"));
        assertEquals(71, run.effects(4, "insert").get(0).getJSONObject("row").getIntValue("billtype"));
        // Step 4's return value is an array of per-item results: item 0 succeeds and item 1 fails.
        JSONArray res = run.result(4).getJSONArray("value");
        assertEquals(true, res.getJSONObject(0).getBoolean("success"));
        assertEquals(false, res.getJSONObject(1).getBoolean("success"));
    }
}
