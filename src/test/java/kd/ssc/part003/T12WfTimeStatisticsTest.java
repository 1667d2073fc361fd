package kd.ssc.part003;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson2.JSONObject;

import kd.ssc.testing.Scenario;

/** T12: today's history rows joined with their workflow rows are summed per node and user; a rerun replaces the day. */
public class T12WfTimeStatisticsTest {
    @Test
    public void todaysJoinedRowsAreGroupedAndARerunReplacesThem() {
        Scenario run = Scenario.run("T12_wftime");
        List<JSONObject> ins = run.effects(0, "insert");
        assertEquals(1, ins.size());
        JSONObject row = ins.get(0).getJSONObject("row");
        assertEquals(2, row.getIntValue("count"));
        assertEquals(4.0, row.getDoubleValue("timesum"), 1e-9);
        assertEquals(2.5, row.getDoubleValue("timemax"), 1e-9);
        assertEquals(ins.get(0).getLongValue("id"), run.effects(1, "delete").get(0).getLongValue("id"));
        assertEquals(1, run.effects(1, "insert").size());
        // read back per node in milliseconds: 4 h in all, 2.5 h at most
        JSONObject node = run.result(2).getJSONArray("value").getJSONObject(0);
        assertEquals(14400000L, node.getLongValue("SUMDURATION"));
        assertEquals(9000000L, node.getLongValue("MAXDURATION"));
        assertEquals(2, node.getIntValue("INSTANCECOUNT"));
        // a stored one second (0.0002777778 h) comes back rounded to whole milliseconds
        JSONObject second = run.result(3).getJSONArray("value").getJSONObject(0);
        assertEquals(1000L, second.getLongValue("SUMDURATION"));
        assertEquals(1000L, second.getLongValue("MAXDURATION"));
    }
}
