/*
 * Checks two steps of the F04_administrate scenario. Step 0 opens the professional list, and step
 * 1 runs the pause and priority actions on the administration list. Each effect kind is read by
 * its list position.
 */
package kd.ssc.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import com.alibaba.fastjson2.JSONObject;

import kd.ssc.testing.Scenario;

/**
 * F04: the professional administration list is refused by the licence; the administration list pauses only tasks to
 * audit and changes a task's priority to the level picked.
 */
public class F04TaskAdministrateTest {
    private final Scenario run = Scenario.run("F04_administrate");

    @Test
    public void proAdministrationIsRefusedByTheLicence() {
        // The licence effect must report no licence, and the professional form's opening must then
        // be cancelled.
        assertFalse(run.effects(0, "license").get(0).getBooleanValue("hasLicense"));
        JSONObject cancel = run.effects(0, "form").get(0);
        assertEquals("cancelOpen", cancel.getString("action"));
        assertEquals("task_proadminister", cancel.getString("formId"));
    }

    @Test
    public void pauseOnlyForTasksToAuditWithTheChosenReason() {
        assertEquals("只有待审核或影像重传状态的任务才可以暂挂", run.effects(1, "message").get(0).getString("text"));
        JSONObject dialog = run.effects(1, "form").get(0);
        assertEquals("task_approvalpending", dialog.getString("formId"));
        // The callback name routes the chosen reason back, and the update below then carries that
        // reason text.
        assertEquals("task_taskpause", dialog.getString("callback"));
        JSONObject paused = run.effects(1, "update").get(0).getJSONObject("changed");
        assertEquals("0", paused.getString("state"));
        assertEquals("Waiting for supplier", paused.getString("apprevalmessage"));
        // A pause also records a history row.
        assertEquals("3", run.effects(1, "insert").get(0).getJSONObject("row").getString("operation"));
    }

    @Test
    public void priorityChangesToTheLevelPickedInTheLevelList() {
        JSONObject picker = run.effects(1, "form").get(1);
        assertEquals("task_tasklevel", picker.getString("billFormId"));
        assertEquals("task_modifypriority", picker.getString("callback"));
        // Within step 1 the updates are read by position: index 0 is the pause and index 2 the
        // priority change.
        JSONObject changed = run.effects(1, "update").get(2);
        assertEquals(5000000503L, changed.getLongValue("id"));
        // The task's level is set to the id picked from the level list.
        assertEquals(5000000561L, changed.getJSONObject("changed").getLongValue("tasklevelid"));
        assertEquals("任务优先级修改成功。", run.effects(1, "message").get(2).getString("text"));
    }
}
