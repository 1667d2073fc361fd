package kd.ssc.part004;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import kd.ssc.testing.Scenario;

/** B2: the credit board's daily rows, their bill sub-types, and the board read back from them. */
public class B2CreditBoardTest {
    private final Scenario run = Scenario.run("B2_creditboard");

    @Test
    public void scheduleRebuildsDailyRowsWithTheirDeductions() {
        List<JSONObject> avg = run.step(0).subList(0, 2); // no board rows stored before
        assertEquals("85", avg.get(0).getJSONObject("row").getString("avgscore")); // status D file left out
        assertEquals("70", avg.get(1).getJSONObject("row").getString("avgscore"));
        JSONObject day = run.effects(0, "insert").get(3).getJSONObject("row");
        assertEquals(20260302, day.getIntValue("bizdate"));
        assertEquals(2, day.getIntValue("taskcompletednum"));
        JSONArray entry = day.getJSONArray("entry"); // the log with task id 0 is dropped
        assertEquals(2, entry.size());
        assertEquals("5", entry.getJSONObject(0).getString("subscore"));
        assertEquals("其它", entry.getJSONObject(0).getString("biztypename")); // a new entry's multi-language sub-type name
        // the configured bill field names each deduction's sub-type
        JSONArray typed = run.effects(0, "update").get(1).getJSONObject("changed").getJSONArray("entry");
        assertEquals("Travel", typed.getJSONObject(0).getString("biztypename"));
    }

    @Test
    public void consumerRenamesFromTheEntryFieldAndTheBoardSumsIt() {
        JSONArray entry = run.effects(1, "update").get(0).getJSONObject("changed").getJSONArray("entry");
        assertEquals("Hotel", entry.getJSONObject(0).getString("biztypename"));
        assertEquals(62, entry.getJSONObject(1).getIntValue("biztypeid")); // bill without entry rows keeps its type
        assertEquals("ack", run.effects(1, "ack").get(0).getString("action"));
        JSONObject board = run.result(2).getJSONObject("value");
        assertEquals(3, board.getIntValue("completedTaskNum"));
        assertEquals(2, board.getIntValue("creditSubScoreTaskNum"));
        assertEquals("8", board.getString("totalSubScore"));
        assertEquals("[\"North Co\",\"South Co\"]", board.getJSONObject("subScoreOrg").getJSONArray("xAxisData").toJSONString());
        assertEquals("South Co", board.getJSONArray("companyScoreWarn").getJSONObject(0).getString("company"));
    }
}
