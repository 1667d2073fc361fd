package kd.ssc.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson2.JSONObject;

import kd.ssc.testing.Scenario;

/** The work-bill design tree list is behind a licence: opening it is refused with the licence message. */
public class F53WorkBillTreeTest {
    @Test
    public void openingIsRefusedByTheLicenceCheck() {
        Scenario run = Scenario.run("F53_workbill");
        assertEquals(false, run.effects(0, "license").get(0).getBoolean("hasLicense"));
        JSONObject cancel = run.effects(0, "form").get(0);
        assertEquals("cancelOpen", cancel.getString("action"));
        assertTrue(cancel.getString("message").contains("许可"));
    }
}
