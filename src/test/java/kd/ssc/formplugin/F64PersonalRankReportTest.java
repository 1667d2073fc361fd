package kd.ssc.formplugin;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import kd.ssc.testing.Scenario;

/** Personal ranking: group members ranked by the coefficients of finished manual tasks, with pending work beside. */
public class F64PersonalRankReportTest {
    private final Scenario run = Scenario.run("F64_personalrank");

    @Test
    public void ranksGroupMembersByFinishedCoefficient() {
        JSONArray rows = run.result(0).getJSONArray("value");
        assertEquals(2, rows.size());
        JSONObject first = rows.getJSONObject(0);
        assertEquals("Bob", first.getString("name"));
        assertEquals(5.0, first.getDoubleValue("rankcoefficient"), 1e-9);
        assertEquals(2, first.getIntValue("taskcount"));
        JSONObject second = rows.getJSONObject(1);
        assertEquals(1, second.getIntValue("processing"));
        assertEquals(1.5, second.getDoubleValue("processingrankcoefficient"), 1e-9);
    }

    /** Today's ranking reads what the precompute schedule wrote to task_counttask, not the tasks deleted since. */
    @Test
    public void todaysRankingReadsThePrecomputedCounts() {
        JSONObject first = run.result(3).getJSONArray("value").getJSONObject(0);
        assertEquals("Bob", first.getString("name"));
        assertEquals(5.0, first.getDoubleValue("rankcoefficient"), 1e-9);
    }
}
