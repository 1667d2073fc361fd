package kd.ssc.part001;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.ssc.testing.Scenario;

/** S10: where a task stands in its multi-level flow, computed from the flow definition and instance nodes. */
public class S10PartaskQueryTest {
    private final Scenario run = Scenario.run("S10_partaskquery");

    @Test
    public void startNodeAndCompletionFollowTheFlow() {
        assertEquals(true, run.result(0).getBoolean("value"));   // first node's task type
        assertEquals(false, run.result(1).getBoolean("value"));  // second node
        assertEquals(false, run.result(2).getBoolean("value"));  // not a multi-level task
        assertEquals(true, run.result(3).getBoolean("value"));   // its task has an instance node
        assertEquals(false, run.result(4).getBoolean("value"));
    }

    @Test
    public void unknownTaskIsAnError() {
        assertEquals("error", run.result(5).getString("effect"));
        assertTrue(run.result(5).getString("message").contains("499"));
    }
}
