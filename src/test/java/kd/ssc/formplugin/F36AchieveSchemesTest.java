/*
 * Runs the F36_achschemes scenario once and checks that step 0 records a failed licence check,
 * then a cancelOpen on ssc_achievescheme whose message names the task-centre licence.
 */
package kd.ssc.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson2.JSONObject;

import kd.ssc.testing.Scenario;

/** The performance scheme list is refused by the group licence (app ssc: task-centre message). */
public class F36AchieveSchemesTest {
    @Test
    public void opensOnlyUpToTheLicenceRefusal() {
        Scenario run = Scenario.run("F36_achschemes");
        assertEquals(false, run.effects(0, "license").get(0).getBoolean("hasLicense"));
        JSONObject cancel = run.effects(0, "form").get(0);
        assertEquals("cancelOpen", cancel.getString("action"));
        assertEquals("ssc_achievescheme", cancel.getString("formId"));
        // This is the task-centre licence text, not the operations licence text checked by the
        // task-form tests.
        assertTrue(cancel.getString("message").contains("共享任务中心应用许可"));
    }
}
