package kd.ssc.formplugin;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import com.alibaba.fastjson2.JSONObject;

import kd.ssc.testing.Scenario;

/** F15: a task type in use locks its quality judgement, judging clears the level; New on the level list opens a level that is saved under the user's org; a card is deleted after "Yes". */
public class F15TaskTypeTest {
    private final Scenario run = Scenario.run("F15_tasktype");

    private static List<String> disabled(List<JSONObject> controls) {
        return controls.stream().filter(c -> Boolean.FALSE.equals(c.getBoolean("enable")))
            .map(c -> c.getString("key")).collect(Collectors.toList());
    }

    @Test
    public void usedTypeLocksJudgementAndJudgingBlanksLevel() {
        assertEquals(java.util.Arrays.asList("number", "orgfield", "qualityjudge"), disabled(run.effects(0, "control")));
        JSONObject level = run.effects(0, "model").get(1);
        assertEquals("tasklevel", level.getString("field"));
        assertEquals(" ", level.getString("value"));
        assertEquals(java.util.Arrays.asList("number", "orgfield"), disabled(run.effects(1, "control")));
    }

    @Test
    public void newOnTheLevelListOpensALevelSavedUnderTheUsersOrg() {
        JSONObject opened = run.effects(2, "form").get(0);
        assertEquals("task_tasklevel", opened.getString("formId"));
        assertEquals("ADDNEW", opened.getString("status"));
        JSONObject row = run.effects(2, "insert").get(0).getJSONObject("row");
        assertEquals(100L, row.getLongValue("createorg"));
        assertEquals(100L, row.getLongValue("sscid"));
    }

    @Test
    public void cardIsDeletedAfterYes() {
        assertEquals(12L, run.effects(3, "delete").get(0).getLongValue("id"));
        assertEquals(java.util.Arrays.asList(11), run.result(3).getJSONArray("value"));
    }
}
