/*
 * Runs the EAS image scenario once. It reads step 4's fault message, the bill states and operator
 * in step 5 after a rescan and a cancel, and step 7's refused login.
 */
package kd.ssc.part002;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson2.JSONObject;

import kd.ssc.testing.Scenario;

public class E2EasImageFacadeTest {
    @Test
    public void rescanAndCancelChangeTheEasImageState() {
        Scenario s = Scenario.run("E2_easimage");
        assertEquals("bill B3 not found", s.result(4).getString("message")); // EAS answers a fault
        // Step 5 returns the bills EAS holds, keyed by bill id, so each bill's image state and
        // operator are read by that id.
        JSONObject bills = s.result(5).getJSONObject("value").getJSONObject("bills");
        assertEquals("rescan", bills.getJSONObject("B1").getString("imagestate"));
        assertEquals("normal", bills.getJSONObject("B2").getString("imagestate"));
        assertEquals("EASU11", bills.getJSONObject("B1").getString("operator"));
        assertEquals("登录EAS系统失败！", s.result(7).getString("message")); // EAS refuses the stored password
        assertEquals(1, s.effects(7, "service").size()); // nothing asked after the refused login
    }
}
