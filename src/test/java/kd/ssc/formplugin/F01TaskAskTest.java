package kd.ssc.formplugin;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kd.ssc.testing.Scenario;

/** F01: fetching tasks refuses a zero count, then asks the distribution for tasks and reports to the task list. */
public class F01TaskAskTest {
    private final Scenario run = Scenario.run("F01_asktask");

    @Test
    public void zeroCountIsRefusedThenTheResultGoesToTheList() {
        assertEquals("不能拉取负数和零条任务", run.effects(0, "message").get(0).getString("text"));
        assertEquals(1, run.effects(0, "close").size());
    }
}
