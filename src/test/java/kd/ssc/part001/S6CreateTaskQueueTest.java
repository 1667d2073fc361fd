package kd.ssc.part001;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.ssc.testing.Scenario;

/** S6: an image-sync message runs the task service's rule creation for its bills and is acked. */
public class S6CreateTaskQueueTest {
    private final Scenario run = Scenario.run("S6_imagequeue");

    @Test
    public void messageCreatesTasksThroughTheTaskService() {
        assertEquals("execute", run.effects(0, "service").get(0).getString("method"));
        assertEquals(2, run.effects(0, "insert").size());
        assertEquals("3001", run.effects(0, "insert").get(0).getJSONObject("row").getString("billid"));
        // "save" names no rule; an empty message is only acked
        assertTrue(run.effects(1, "insert").isEmpty());
        for (int i = 0; i < 3; i++) {
            assertEquals("ack", run.effects(i, "ack").get(0).getString("action"));
        }
    }
}
