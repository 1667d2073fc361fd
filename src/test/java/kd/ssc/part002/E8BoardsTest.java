/*
 * Runs the board scenario and reads four steps. Step 0 gives one centre's boards, with counters at
 * the top and a ranking at the bottom. Step 1 gives an empty list, step 2 the income figures, and
 * step 3 the page controls set as the boards rotate.
 */
package kd.ssc.part002;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import kd.ssc.testing.Scenario;

public class E8BoardsTest {
    @Test
    public void boardsCountTasksOfTheCentreAndRotate() {
        Scenario s = Scenario.run("E8_boards");
        JSONArray board = s.result(0).getJSONArray("value");
        JSONArray top = board.getJSONObject(0).getJSONArray("top");
        assertEquals("3", top.getJSONObject(0).getString("value")); // to distribute + processing in SSC 900
        assertEquals("1", top.getJSONObject(1).getString("value")); // waiting for images
        assertEquals("1", top.getJSONObject(2).getString("value")); // expired (the other centre's not counted)
        // The ranking is the third bottom item of board 1. Its first entry is Ann, with a count
        // weighted by task coefficients rather than a plain task count.
        JSONObject rank = board.getJSONObject(1).getJSONArray("bottom").getJSONObject(2);
        assertEquals("Ann", rank.getJSONArray("rank").getJSONObject(0).getString("name"));
        assertEquals(3, rank.getJSONArray("rank").getJSONObject(0).getIntValue("num")); // coefficients 1 + 2
        assertEquals(0, s.result(1).getJSONArray("value").size()); // non-numeric sscId
        // The income figures split into straight-through work, reported as a completion
        // percentage, and added work, reported as a count of tasks created.
        JSONObject income = s.result(2).getJSONObject("value");
        assertEquals(60, income.getJSONObject("straightObj").getIntValue("completedPer"));
        assertEquals(9, income.getJSONObject("addWorkObj").getIntValue("hasCreated"));
        assertTrue(s.effects(3, "control").get(4).getString("src").endsWith("share_index\\default.html")); // two ticks: back to board 0
    }
}
