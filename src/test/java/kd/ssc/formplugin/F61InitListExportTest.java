package kd.ssc.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.ssc.testing.Scenario;

/** A list opened from the init page for a centre starts the task-bill export once; opened plainly it does not. */
public class F61InitListExportTest {
    @Test
    public void exportStartsOnlyWhenOpenedFromTheInitPage() {
        Scenario run = Scenario.run("F61_initlist");
        assertEquals("taskexporttaskbill", run.effects(0, "operation").get(0).getString("key"));
        assertTrue(run.effects(1, "operation").isEmpty());
    }
}
