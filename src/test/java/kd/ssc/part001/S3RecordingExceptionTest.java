/*
 * Feeds three messages through the recording scenario. Steps 0 and 1 each insert one
 * task_recordexcept row with the description, method and type taken from the message, while step 2
 * inserts nothing.
 */
package kd.ssc.part001;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson2.JSONObject;

import kd.ssc.testing.Scenario;

/** S3: each exception message becomes one service exception record and is acked; an empty one is only acked. */
public class S3RecordingExceptionTest {
    private final Scenario run = Scenario.run("S3_recording");

    @Test
    public void messagesAreRecordedAndAcked() {
        JSONObject row = run.effects(0, "insert").get(0).getJSONObject("row");
        assertEquals("task_recordexcept", run.effects(0, "insert").get(0).getString("entity"));
        assertEquals("timeout", row.getString("exceptdes"));
        assertEquals("kd.ssc.X.y", row.getString("exceptmethod"));
        assertEquals("DistributeTask", row.getString("type"));
        assertEquals("CreateTask", run.effects(1, "insert").get(0).getJSONObject("row").getString("type"));
        assertTrue(run.effects(2, "insert").isEmpty());
        // Each of the three steps must record an ack as its first ack effect, including step 2,
        // which inserts nothing.
        for (int i = 0; i < 3; i++) {
            assertEquals("ack", run.effects(i, "ack").get(0).getString("action"));
        }
    }
}
