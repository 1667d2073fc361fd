/*
 * Checks three steps of the F12_taskrule_delete scenario by effect kind and position. Step 0
 * deletes a rule after confirmation, step 1 builds and saves a task subject, and step 2 creates a
 * rule from the list's New.
 */
package kd.ssc.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.ssc.testing.Scenario;

/**
 * F12: deleting a generation rule removes what hangs on it; a task subject is built from its parts; a new
 * rule opened by the rule list's New gets the user's centre and is saved with the child page opened inside it.
 */
public class F12TaskRuleDeleteTest {
    private final Scenario run = Scenario.run("F12_taskrule_delete");

    @Test
    public void confirmedDeleteRemovesTheRuleAndWhatHangsOnIt() {
        assertEquals("message", run.effects(0, "message").get(0).getString("kind"));
        // The second message carries the delete callback.
        assertEquals("delete", run.effects(0, "message").get(1).getString("callback"));
        // Deletes are read as entity#id strings, so both the order and the target of each delete
        // are checked. The subject and child page go before the rule, and the opinions and
        // coefficient rows go after it.
        List<String> deleted = run.effects(0, "delete").stream()
            .map(d -> d.getString("entity") + "#" + d.getLong("id")).collect(Collectors.toList());
        assertEquals(java.util.Arrays.asList("task_tasksubject#5000000811", "task_taskbill_child#5000000821",
            "task_taskbill#5000000801", "task_dealopinionsopen#5000000831", "task_taskquantcoefficient#5000000841"), deleted);
    }

    @Test
    public void taskSubjectIsBuiltFromItsPartsAndSaved() {
        com.alibaba.fastjson2.JSONObject ret = run.effects(1, "close").get(0).getJSONObject("returnData");
        // The same built text is returned to the caller and stored as the inserted row's remark.
        assertEquals("Claim billno-description", ret.getString("number"));
        assertEquals("Claim billno-description", run.effects(1, "insert").get(0).getJSONObject("row").getString("remark"));
    }

    @Test
    public void newOnTheRuleListOpensARuleSavedWithItsChildPageUnderTheUsersCentre() {
        com.alibaba.fastjson2.JSONObject opened = run.effects(2, "form").get(0);
        assertEquals("task_taskbill", opened.getString("formId"));
        assertEquals("ADDNEW", opened.getString("status"));
        com.alibaba.fastjson2.JSONObject childssc = run.effects(2, "model").stream()
            .filter(m -> "childssc".equals(m.getString("field"))).findFirst().get();
        // The centre field must hold 100, the user's centre in this scenario.
        assertEquals(100L, childssc.getLongValue("value"));
        assertTrue(run.effects(2, "message").isEmpty()); // no "no right to add" under the centre
        // Insert 0 is the child page and insert 1 the rule, so the child exists before the rule
        // that points at it.
        com.alibaba.fastjson2.JSONObject child = run.effects(2, "insert").get(0);
        assertEquals("task_taskbill_child", child.getString("entity"));
        assertEquals(5000000851L, child.getJSONObject("row").getLongValue("tasktype"));
        com.alibaba.fastjson2.JSONObject rule = run.effects(2, "insert").get(1).getJSONObject("row");
        com.alibaba.fastjson2.JSONObject entry = rule.getJSONArray("entryentity").getJSONObject(0);
        // The rule's first entry links back to the child by the child's generated id and repeats
        // its task type.
        assertEquals(child.getLong("id"), entry.getLong("childpkid"));
        assertEquals(5000000851L, entry.getLongValue("tasktype"));
        // After both inserts, the rule's status is updated to C.
        assertEquals("C", run.effects(2, "update").get(0).getJSONObject("changed").getString("status"));
    }
}
