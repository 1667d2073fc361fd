package kd.ssc.part004;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson2.JSONObject;

import kd.ssc.testing.Scenario;

/** B3: month figures for the operations board (credit, workflow, task history) and the board built from them. */
public class B3BoardDataLoaderTest {
    private final Scenario run = Scenario.run("B3_boardv2");

    @Test
    public void creditFiguresPerMonthFromJanuaryOfLastYear() {
        List<JSONObject> months = run.effects(0, "insert");
        // a start three years back is moved to January 1 of last year, so January is counted
        JSONObject jan = months.get(0).getJSONObject("row");
        assertTrue(jan.getString("selectfilter").endsWith("-01"));
        assertEquals(1, jan.getIntValue("complete"));
        // break record 74 names rule 309, which belongs to no group: it is passed over, not a failure
        JSONObject now = months.get(months.size() - 1).getJSONObject("row");
        assertEquals(2, now.getIntValue("complete"));
        assertEquals(100.0, now.getDoubleValue("subscoreratio"), 0.001);
        assertTrue(now.getString("ruleratiojson_tag").contains("\"groupId\":402"));
    }

    @Test
    public void loaderAddsWorkflowAndTaskFiguresAndMarksTheBackfill() {
        List<JSONObject> upd = run.effects(1, "update");
        // centre 99's task has no wait time stored: its month averages zero
        assertEquals("0.0", upd.get(2).getJSONObject("changed").getString("aveaging"));
        JSONObject wf = upd.get(1).getJSONObject("changed");
        assertEquals(2, wf.getIntValue("auditcount"));
        assertEquals(10800000L, wf.getLongValue("audittime"));
        assertEquals(1, wf.getIntValue("imagecount"));
        JSONObject tasks = upd.get(upd.size() - 1).getJSONObject("changed");
        assertEquals("3.0", tasks.getString("aveaging"));
        assertEquals(4, tasks.getIntValue("taskcntall"));
        assertEquals(2, tasks.getIntValue("taskcntdone"));
        List<JSONObject> ins = run.effects(1, "insert");
        assertEquals("som_board_last_year", ins.get(ins.size() - 1).getJSONObject("row").getString("paramname"));
    }

    @Test
    public void boardShowsTheMonthsHoursPerBillAndGroup() {
        JSONObject c1001 = run.result(2).getJSONObject("value").getJSONObject("data").getJSONObject("CHART1001");
        assertEquals("[\"1.5\",\"0.5\",\"3.0\"]", c1001.getJSONArray("series").getJSONObject(0).getJSONArray("data").toJSONString());
        // the group's month row the loader made names its user group
        JSONObject c1002 = run.result(2).getJSONObject("value").getJSONObject("data").getJSONObject("CHART1002");
        assertEquals("[\"Expense\"]", c1002.getJSONArray("xAxis").toJSONString());
    }
}
