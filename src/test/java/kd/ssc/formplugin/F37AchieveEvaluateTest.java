/*
 * Runs the F37_achevaluate scenario once and checks that step 0 records a failed licence check,
 * then a cancelOpen on ssc_achieveevalute carrying the task-centre licence message.
 */
package kd.ssc.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson2.JSONObject;

import kd.ssc.testing.Scenario;

/** The performance evaluation list is refused by the group licence. */
public class F37AchieveEvaluateTest {
    @Test
    public void opensOnlyUpToTheLicenceRefusal() {
        Scenario run = Scenario.run("F37_achevaluate");
        assertEquals(false, run.effects(0, "license").get(0).getBoolean("hasLicense"));
        JSONObject cancel = run.effects(0, "form").get(0);
        assertEquals("cancelOpen", cancel.getString("action"));
        // The form id is matched exactly as spelled here.
        assertEquals("ssc_achieveevalute", cancel.getString("formId"));
        assertTrue(cancel.getString("message").contains("共享任务中心应用许可"));
    }
}
