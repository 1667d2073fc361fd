/*
 * Runs the EAS task facade scenario once and checks several steps: an approval that returns true,
 * a fault message passed on from EAS, and an opinion inside the returned text. It also checks a
 * redirect URL, an attachment row keyed by its EAS id, and the assignment states EAS holds at the
 * end.
 */
package kd.ssc.part002;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson2.JSONObject;

import kd.ssc.testing.Scenario;

public class E1EasTaskFacadeTest {
    @Test
    public void approvesReassignsAndSyncsThroughEas() {
        Scenario s = Scenario.run("E1_easfacade");
        assertEquals(Boolean.TRUE, s.result(1).get("value"));
        assertEquals("assignment A9 not found", s.result(2).getString("message")); // EAS answers a fault
        assertTrue(s.result(3).getString("value").contains("\"opinion\":\"ok\""));
        assertTrue(s.result(5).getString("message").contains("EAS"));
        // The target address sits percent-encoded inside the redirectTo parameter, with ":" as
        // %3A, "/" as %2F, "?" as %3F and "=" as %3D.
        assertTrue(s.result(6).getString("value").contains("redirectTo=http%3A%2F%2Feas.local%2Fbill%3FbillId%3DB1"));
        assertEquals("EASATT1", s.effects(7, "insert").get(0).getJSONObject("row").getString("trdsystemid"));
        JSONObject assignments = s.result(8).getJSONObject("value").getJSONObject("assignments");
        assertEquals("passed", assignments.getJSONObject("A1").getString("state"));
        assertEquals("EASP12", assignments.getJSONObject("A2").getString("performer"));
    }
}
