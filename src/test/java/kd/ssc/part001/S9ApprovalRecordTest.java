/*
 * Reads the approval history the scenario builds for two bills. Step 0 returns a map holding the
 * bill type, the source bill type, a completion flag and the records as a JSON string. Step 1
 * returns an empty map.
 */
package kd.ssc.part001;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import kd.ssc.testing.Scenario;

/** S9: the approval history of a bill, newest first, without quality-check tasks. */
public class S9ApprovalRecordTest {
    private final Scenario run = Scenario.run("S9_approvalrecord");

    @Test
    public void historyOfTheBillIsBuiltFromItsTasks() {
        JSONObject v = run.result(0).getJSONObject("value");
        assertEquals("er_dailyreimbursebill", v.getString("billType"));
        assertEquals("er_tripreqbill", v.getString("sourcebilltype"));
        assertEquals(true, v.getBoolean("isCompleted"));
        // The records arrive as text under "jsonString", so they are parsed into an array. Two
        // records remain, and history task 302 comes first.
        JSONArray recs = JSON.parseArray(v.getString("jsonString"));
        assertEquals(2, recs.size());
        assertEquals("302", recs.getJSONObject(0).getString("historyTaskId"));
        assertEquals("Bob", recs.getJSONObject(0).getString("personName"));
        assertEquals("不通过", recs.getJSONObject(0).getString("operationType"));
        assertEquals("审核通过", recs.getJSONObject(1).getString("approvalResult"));
    }

    @Test
    public void billWithoutHistoryGivesAnEmptyMap() {
        assertTrue(run.result(1).getJSONObject("value").isEmpty());
    }
}
