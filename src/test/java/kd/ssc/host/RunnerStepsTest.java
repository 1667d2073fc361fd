/*
 * Each test gets its own run of the example scenario, since JUnit builds a fresh instance per
 * method. Each test then reads one step: step 0 is the licence refusal, step 1 the error result
 * and step 2 the schedule's service call.
 */
package kd.ssc.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson2.JSONObject;

import kd.ssc.testing.Scenario;

/** The three kinds of step the example scenario runs: a screen behind the licence, a call, a schedule. */
public class RunnerStepsTest {
    private final Scenario run = Scenario.run("example");

    @Test
    public void licensedListIsRefusedWithItsMessage() {
        JSONObject cancel = run.effects(0, "form").get(0);
        assertEquals("cancelOpen", cancel.getString("action"));
        assertTrue(cancel.getString("message").contains("许可"));
        assertEquals(false, run.effects(0, "license").get(0).getBoolean("hasLicense"));
    }

    @Test
    public void unknownServiceNameIsAnError() {
        // Step 1's result is an error effect rather than a value; its message starts with the
        // exception name NoSuchService.
        JSONObject r = run.result(1);
        assertEquals("error", r.getString("effect"));
        assertTrue(r.getString("message").startsWith("NoSuchService"));
    }

    @Test
    public void notifyScheduleSendsTheCountOverTheRetryLimit() {
        // The first service effect of step 2 is the notification itself: content quotes the count
        // 1, and userIds is the JSON array text [7].
        JSONObject sent = run.effects(2, "service").get(0);
        assertEquals("1 records need care", sent.getString("content"));
        assertEquals("[7]", sent.getString("userIds"));
    }
}
