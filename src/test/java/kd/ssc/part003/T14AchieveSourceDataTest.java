package kd.ssc.part003;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson2.JSONObject;

import kd.ssc.testing.Scenario;

/** T14: yesterday's on-duty hours per user from the work calendar, and yesterday's completed tasks as workload rows. */
public class T14AchieveSourceDataTest {
    private final Scenario run = Scenario.run("T14_achievesource");

    @Test
    public void onDutyHoursReplaceYesterdaysRows() {
        assertEquals(51L, run.effects(0, "delete").get(0).getLongValue("id"));
        List<JSONObject> ins = run.effects(0, "insert");
        assertEquals(2, ins.size());
        // user 1 takes 2 hours of leave from the centre's 8-hour day; user 2 has no own calendar
        assertEquals(6.0, ins.get(0).getJSONObject("row").getDoubleValue("ondutytime"), 1e-6);
        assertEquals(8.0, ins.get(1).getJSONObject("row").getDoubleValue("ondutytime"), 1e-6);
    }

    @Test
    public void yesterdaysTasksBecomeWorkloadWithStandardQuantity() {
        List<JSONObject> ins = run.effects(1, "insert");
        assertEquals(2, ins.size());
        assertEquals("1.5", ins.get(0).getJSONObject("row").getString("standardnum"));
        assertEquals("1", ins.get(0).getJSONObject("row").getString("attribute"));
        assertEquals(null, ins.get(1).getJSONObject("row").getString("attribute"));
    }
}
