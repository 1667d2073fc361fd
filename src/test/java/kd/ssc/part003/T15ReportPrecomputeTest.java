package kd.ssc.part003;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import com.alibaba.fastjson2.JSONObject;

import kd.ssc.testing.Scenario;

/** T15: the precompute schedule rewrites the per-person task counts of group members for each date range, and the chart counts. */
public class T15ReportPrecomputeTest {
    @Test
    public void countsPerPersonForToday() {
        Scenario run = Scenario.run("T15_rptcount");
        assertEquals(91L, run.effects(0, "delete").get(0).getLongValue("id"));
        List<JSONObject> today = run.effects(0, "insert").stream().filter(l -> "task_counttask".equals(l.getString("entity")))
                .map(l -> l.getJSONObject("row"))
                .filter(r -> r.getIntValue("daterange") == 0).collect(Collectors.toList());
        // the robot's task and the auto-processed history row are not counted
        assertEquals(2, today.size());
        JSONObject ann = today.get(0);
        assertEquals(1L, ann.getLongValue("personid"));
        assertEquals(2, ann.getIntValue("processing"));
        assertEquals(1, ann.getIntValue("allocated"));
        assertEquals(2.5, ann.getDoubleValue("processingrankcoefficient"), 1e-9);
        JSONObject bob = today.get(1);
        assertEquals(1, bob.getIntValue("taskcount"));
        assertEquals(2.0, bob.getDoubleValue("rankcoefficient"), 1e-9);
        // the chart counts today's created tasks per pool: one processing (task 12 is 40 days old), one completed
        List<JSONObject> chartToday = run.effects(0, "insert").stream()
                .filter(l -> "task_chart_statistics".equals(l.getString("entity"))).map(l -> l.getJSONObject("row"))
                .filter(r -> r.getIntValue("datetype") == 0 && r.getIntValue("statdaterange") == 0).collect(Collectors.toList());
        assertEquals(2, chartToday.size());
        assertEquals(1, chartToday.get(0).getIntValue("count"));
        assertEquals(1, chartToday.get(1).getIntValue("count"));
        // the progress table holds one row per group and pool: today's processing task and today's completed one
        List<JSONObject> progressToday = run.effects(0, "insert").stream()
                .filter(l -> "task_progress_statistics".equals(l.getString("entity"))).map(l -> l.getJSONObject("row"))
                .filter(r -> r.getIntValue("datetype") == 0).collect(Collectors.toList());
        assertEquals(2, progressToday.size());
        assertEquals(1, progressToday.get(0).getIntValue("count"));
        assertEquals(1, progressToday.get(1).getIntValue("count"));
    }
}
