/*
 * Each test reads, from one shared scenario, the effects recorded at one index and checks their
 * JSON properties: index 0 for the default opinion, 1 for the refused empty opinion, and 2 for the
 * rescan dialog.
 */
package kd.ssc.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson2.JSONObject;

import kd.ssc.testing.Scenario;

/** F02: the approval dialog proposes the centre's default opinion and refuses an empty one; the rescan dialog marks the task. */
public class F02ApprovalMessageTest {
    private final Scenario run = Scenario.run("F02_approvalmessage");

    @Test
    public void defaultOpinionIsReturnedToTheCaller() {
        JSONObject ret = run.effects(0, "close").get(0).getJSONObject("returnData");
        assertEquals("Approved, documents complete", ret.getString("opinion"));
        assertEquals(5000001401L, ret.getLongValue("taskids"));
    }

    @Test
    public void emptyOpinionIsRefused() {
        assertEquals("Returned, invoice missing", run.effects(1, "model").get(0).getString("value"));
        assertEquals("审批意见不能为空", run.effects(1, "message").get(0).getString("text"));
        // An empty close list shows that the refused opinion is not returned to the caller.
        assertTrue(run.effects(1, "close").isEmpty());
    }

    @Test
    public void rescanNeedsAnOpinionThenMarksTheTaskAndLogsIt() {
        assertEquals("请填写处理意见！", run.effects(2, "message").get(0).getString("text"));
        // The state and operation codes are compared as strings.
        JSONObject changed = run.effects(2, "update").get(0).getJSONObject("changed");
        assertEquals("2", changed.getString("state"));
        JSONObject log = run.effects(2, "insert").get(0).getJSONObject("row");
        assertEquals("5", log.getString("operation"));
        // The log row refers to the same task id that index 0 returns.
        assertEquals(5000001401L, log.getLongValue("jobid"));
    }
}
