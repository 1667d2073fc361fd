/*
 * Runs the F25_samplelib scenario once and checks that step 0 records a failed licence check, then
 * a cancelOpen on task_qualitysamplelibrary carrying the licence message.
 */
package kd.ssc.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson2.JSONObject;

import kd.ssc.testing.Scenario;

/** The quality sample library is refused by the group licence before its permission check. */
public class F25SampleLibraryTest {
    @Test
    public void opensOnlyUpToTheLicenceRefusal() {
        Scenario run = Scenario.run("F25_samplelib");
        assertEquals(false, run.effects(0, "license").get(0).getBoolean("hasLicense"));
        JSONObject cancel = run.effects(0, "form").get(0);
        assertEquals("cancelOpen", cancel.getString("action"));
        assertEquals("task_qualitysamplelibrary", cancel.getString("formId"));
        // The message is checked with contains, so only the licence name inside it is pinned and
        // the text around it can change.
        assertTrue(cancel.getString("message").contains("共享运营管理应用许可"));
    }
}
