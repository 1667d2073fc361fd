package kd.ssc.formplugin;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson2.JSONObject;

import kd.ssc.testing.Scenario;

/** Operations board v2: the iframe follows board_url; "init" posts back the centre's pending-task counts. */
public class F34FsomBoardTest {
    @Test
    public void initPostsTheCentresPendingTaskCounts() {
        Scenario run = Scenario.run("F34_fsomboard");
        List<JSONObject> controls = run.effects(0, "control");
        assertEquals("boards/som/index.html", controls.get(0).getString("src"));
        // the message without content posts nothing; "init" posts one board
        assertEquals(2, controls.size());
        JSONObject data = controls.get(1).getJSONObject("message").getJSONObject("content").getJSONObject("data");
        // image upload, to distribute, processing, overdue: a blank state and another centre's task are left out
        assertEquals("[1,1,1,1]", data.getJSONObject("CHART1005").getJSONArray("series").getJSONObject(0)
            .getJSONArray("data").toJSONString());
    }
}
