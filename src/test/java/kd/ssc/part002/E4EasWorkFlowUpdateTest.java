/*
 * Runs the EAS assignee consumer. Step 1 acks its message and deletes stored failure 901, step 3
 * acks a null message without any service call, and step 4 reads back each assignment's EAS
 * performer.
 */
package kd.ssc.part002;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson2.JSONObject;

import kd.ssc.testing.Scenario;

public class E4EasWorkFlowUpdateTest {
    @Test
    public void consumerMovesEasAssignmentsAndClearsOldFailure() {
        Scenario s = Scenario.run("E4_easassignee");
        assertEquals(1, s.effects(1, "ack").size());
        assertEquals(901, s.effects(1, "delete").get(0).getIntValue("id"));
        assertEquals(1, s.effects(3, "ack").size()); // null message: acked, nothing asked of EAS
        assertEquals(0, s.effects(3, "service").size());
        JSONObject a = s.result(4).getJSONObject("value").getJSONObject("assignments");
        assertEquals("EASP12", a.getJSONObject("A1").getString("performer"));
        assertEquals("EASP13", a.getJSONObject("A2").getString("performer"));
    }
}
