/*
 * Runs the F30_algomanage scenario once and checks that step 0 records a failed licence check,
 * then a cancelOpen on task_smart_algomanagement carrying the licence message.
 */
package kd.ssc.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson2.JSONObject;

import kd.ssc.testing.Scenario;

/** Smart model training (version 5.0) is refused by the group licence. */
public class F30AlgoManagementTest {
    @Test
    public void opensOnlyUpToTheLicenceRefusal() {
        Scenario run = Scenario.run("F30_algomanage");
        // A missing hasLicense field reads as null and fails here instead of passing as false.
        assertEquals(false, run.effects(0, "license").get(0).getBoolean("hasLicense"));
        JSONObject cancel = run.effects(0, "form").get(0);
        assertEquals("cancelOpen", cancel.getString("action"));
        assertEquals("task_smart_algomanagement", cancel.getString("formId"));
        assertTrue(cancel.getString("message").contains("共享运营管理应用许可"));
    }
}
