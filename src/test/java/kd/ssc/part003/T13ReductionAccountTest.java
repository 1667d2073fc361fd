package kd.ssc.part003;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson2.JSONObject;

import kd.ssc.testing.Scenario;

/** T13: the reduction schedule turns approved error-pool tasks whose bills were approved below their amount into reduction rows, once. */
public class T13ReductionAccountTest {
    @Test
    public void reducedBillsGiveOneRowEachAndARerunAddsNone() {
        Scenario run = Scenario.run("T13_reduction");
        List<JSONObject> ins = run.effects(0, "insert");
        assertEquals(2, ins.size());
        JSONObject daily = ins.get(0).getJSONObject("row");
        assertEquals(71L, daily.getLongValue("taskid"));
        assertEquals("200", daily.getJSONArray("entryentity").getJSONObject(0).getString("reductionamount"));
        JSONObject trip = ins.get(1).getJSONObject("row");
        assertEquals("50", trip.getJSONArray("entryentity").getJSONObject(0).getString("reductionamount"));
        assertEquals(0, run.effects(1, "insert").size());
    }
}
