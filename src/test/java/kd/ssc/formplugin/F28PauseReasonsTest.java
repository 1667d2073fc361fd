/*
 * Runs the pause-reason scenario. Step 0 must cancel opening. Step 1 must show the choose-a-reason
 * message first, then update two tasks to states 17 and 19, insert one record holding two pending
 * reasons, and close with a digest counting four tasks, two paused and two failed.
 */
package kd.ssc.formplugin;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson2.JSONObject;

import kd.ssc.testing.Scenario;

/** Quality pause reasons: the picked reasons pause the checking/review tasks; other states and unknown ids fail. */
public class F28PauseReasonsTest {
    @Test
    public void pausesOnlyTasksInAPausableState() {
        Scenario run = Scenario.run("F28_pausereasons");
        assertEquals("cancelOpen", run.effects(0, "form").get(0).getString("action"));
        assertEquals("请选择质检暂挂原因。", run.effects(1, "message").get(0).getString("text"));
        List<JSONObject> updates = run.effects(1, "update");
        // Updates are read by position, so their order is part of the check.
        assertEquals("17", updates.get(0).getJSONObject("changed").getString("state"));
        assertEquals("19", updates.get(1).getJSONObject("changed").getString("state"));
        assertEquals(2, run.effects(1, "insert").get(0).getJSONObject("row").getJSONArray("pendingreason").size());
        JSONObject back = run.effects(1, "close").get(0).getJSONObject("returnData");
        assertEquals("共4条任务，暂挂成功2条，失败2条。", back.getString("digest"));
    }
}
