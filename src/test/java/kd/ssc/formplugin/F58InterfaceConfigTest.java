/*
 * Runs F58_interfaceconfig, where the first message of step 0 starts with the interface name
 * kd.ssc.IFoo. Exactly two updates then follow in a fixed order.
 */
package kd.ssc.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson2.JSONObject;

import kd.ssc.testing.Scenario;

/** Interface registry: one enabled implementation per interface; enabling and disabling write the flag. */
public class F58InterfaceConfigTest {
    @Test
    public void enableRespectsOneImplementationPerInterface() {
        Scenario run = Scenario.run("F58_interfaceconfig");
        assertTrue(run.effects(0, "message").get(0).getString("text").startsWith("kd.ssc.IFoo"));
        List<JSONObject> updates = run.effects(0, "update");
        assertEquals(2, updates.size());
        // Order matters here: get(0) enables record 603 with enable "1", then get(1) disables
        // record 601 with enable "0", both written as strings.
        assertEquals(603L, updates.get(0).getLongValue("id"));
        assertEquals("1", updates.get(0).getJSONObject("changed").getString("enable"));
        assertEquals(601L, updates.get(1).getLongValue("id"));
        assertEquals("0", updates.get(1).getJSONObject("changed").getString("enable"));
    }
}
