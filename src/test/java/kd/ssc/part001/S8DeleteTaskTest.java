package kd.ssc.part001;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson2.JSONObject;

import kd.ssc.testing.Scenario;

/** S8: deleting tasks moves them into the history as cancelled and tells their workflow node. */
public class S8DeleteTaskTest {
    private final Scenario run = Scenario.run("S8_deletetask");

    @Test
    public void deletedTasksMoveToHistory() {
        // 9999 does not exist: left out of the ids deleted
        assertEquals("[9001,9002]", run.result(0).getJSONArray("value").toJSONString());
        JSONObject hist = run.effects(0, "insert").get(0).getJSONObject("row");
        assertEquals(9001, hist.getIntValue("sourcetaskid"));
        assertEquals("20", hist.getString("state"));
        assertEquals("任务删除", hist.getString("innermsg"));
        // no history row stored before: the task's bill and centre still carry over
        assertEquals("3001", hist.getString("billid"));
        assertEquals("ER-3001", hist.getString("billnumber"));
        assertEquals(10, hist.getIntValue("billtype"));
        assertEquals(20, hist.getIntValue("tasktypeid"));
        assertEquals(100, hist.getIntValue("sscid"));
        assertEquals("880001", hist.getString("assignid"));
        assertEquals("2026-01-05 09:00:00", hist.getString("taskcreatetime"));
        // only the task with a workflow node (9001) gets a comment
        assertEquals(1, run.effects(0, "service").size());
        assertEquals(true, run.result(1).getBoolean("value"));
        // an abandoned process: no operator, no workflow comment
        assertEquals("流程废弃", run.effects(2, "insert").get(0).getJSONObject("row").getString("innermsg"));
        assertEquals(0, run.effects(2, "service").size());
        // already deleted: nothing to do
        assertEquals(false, run.result(3).getBoolean("value"));
    }
}
