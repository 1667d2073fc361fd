package kd.ssc.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.ssc.testing.Scenario;

/** F03: the approval page's history binds this system's approval record to the task's bill; a task without a process shows none. */
public class F03ApprovalHistoryTest {
    private final Scenario run = Scenario.run("F03_approvalhistory");

    @Test
    public void recordBoundToTheBillOfATaskInProcess() {
        assertEquals("5000001699", run.effects(0, "control").get(1).getString("businessKey"));
        assertTrue(run.effects(1, "control").isEmpty());
    }
}
