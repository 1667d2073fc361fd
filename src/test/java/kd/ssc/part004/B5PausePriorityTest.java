package kd.ssc.part004;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import kd.ssc.testing.Scenario;

/** B5: pausing and resuming tasks (by task and by bill) and raising a bill's task priority. */
public class B5PausePriorityTest {
    private final Scenario run = Scenario.run("B5_pause_priority");

    @Test
    public void pauseThenResumeRestoresTheOldState() {
        assertEquals("0", run.effects(0, "update").get(0).getJSONObject("changed").getString("state"));
        JSONObject resumed = run.effects(1, "update").get(0).getJSONObject("changed");
        assertEquals("13", resumed.getString("state"));
        assertEquals(2, run.effects(1, "insert").get(0).getJSONObject("row").getIntValue("operationnum"));
        JSONObject noReason = run.result(2).getJSONObject("value");
        assertEquals(false, noReason.getBoolean("success"));
        assertEquals("102", noReason.getString("code"));
        // by bill: the waiting (13) and re-upload (7) tasks are paused, the audited one is not
        List<JSONObject> paused = run.effects(3, "update");
        assertEquals(2, paused.size());
    }

    @Test
    public void priorityIsRaisedOnlyForWaitingTasksAndOnlyOnce() {
        // task A (3101) was paused again through the task service: its state reaches the priority SQL
        JSONArray res = run.result(5).getJSONArray("value");
        assertEquals(false, res.getJSONObject(0).getBoolean("success"));
        assertEquals("只有待分配、分配异常、待审核或者影像重传状态的任务才可以修改优先级", res.getJSONObject(0).getString("msg"));
        assertEquals(true, res.getJSONObject(1).getBoolean("success"));
        assertEquals(false, res.getJSONObject(2).getBoolean("success"));
        List<JSONObject> raised = run.effects(5, "update");
        assertEquals(1, raised.size());
        assertEquals(3105, raised.get(0).getIntValue("id"));
        assertEquals(901, raised.get(0).getJSONObject("changed").getIntValue("tasklevelid"));
        assertEquals(71, run.effects(5, "insert").get(0).getJSONObject("row").getIntValue("billtype"));
        // task B now has the level its saved row holds: the same level again is refused and writes nothing
        assertEquals("任务已是目标优先级", run.result(6).getJSONArray("value").getJSONObject(0).getString("msg"));
        assertTrue(run.effects(6, "insert").isEmpty());
        assertTrue(run.effects(6, "update").isEmpty());
    }
}
