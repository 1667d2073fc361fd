package kd.ssc.part003;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import com.alibaba.fastjson2.JSONObject;

import kd.ssc.testing.Scenario;

/** T8: a quality-check scheme samples recent passed tasks whose bill exists into a new sample library. */
public class T08QualityCheckSchemeTest {
    @Test
    public void schemeSamplesValidRecentTasks() {
        Scenario run = Scenario.run("T08_qualitycheck");
        assertEquals(2, run.result(0).getJSONObject("value").getIntValue("num"));
        List<JSONObject> checks = run.effects(0, "insert").stream()
                .filter(l -> "task_task".equals(l.getString("entity"))).map(l -> l.getJSONObject("row"))
                .collect(Collectors.toList());
        // task 63's bill is missing and task 64 lies outside the last three days
        assertEquals(2, checks.size());
        assertEquals(61L, checks.get(0).getLongValue("sourcetaskid"));
        assertEquals(8L, checks.get(0).getLongValue("tasktypeid"));
        assertEquals(62L, checks.get(1).getLongValue("sourcetaskid"));
        assertEquals("C", run.effects(0, "update").get(0).getJSONObject("changed").getString("status"));
        // library 950 holds a completed check task that is overdue; a later state change keeps that mark
        assertEquals("2", run.effects(1, "update").get(0).getJSONObject("changed").getString("expirestate"));
        assertEquals(false, run.effects(2, "update").get(0).getJSONObject("changed").containsKey("expirestate"));
    }
}
