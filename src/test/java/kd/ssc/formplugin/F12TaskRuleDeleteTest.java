package kd.ssc.formplugin;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.ssc.testing.Scenario;

/** F12: deleting a task generation rule asks first, then removes the bill type with its rules, subjects, opinion and coefficient. */
public class F12TaskRuleDeleteTest {
    private final Scenario run = Scenario.run("F12_taskrule_delete");

    @Test
    public void confirmedDeleteRemovesTheRuleAndWhatHangsOnIt() {
        assertEquals("message", run.effects(0, "message").get(0).getString("kind"));
        assertEquals("delete", run.effects(0, "message").get(1).getString("callback"));
        List<String> deleted = run.effects(0, "delete").stream()
            .map(d -> d.getString("entity") + "#" + d.getLong("id")).collect(Collectors.toList());
        assertEquals(java.util.Arrays.asList("task_tasksubject#5000000811", "task_taskbill_child#5000000821",
            "task_taskbill#5000000801", "task_dealopinionsopen#5000000831", "task_taskquantcoefficient#5000000841"), deleted);
    }
}
