package kd.ssc.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson2.JSONObject;

import kd.ssc.testing.Scenario;

/** F17: a user group spreads its task count over members by ability, saves, syncs calendars; a group with no active member is refused. */
public class F17UserGroupTest {
    private final Scenario run = Scenario.run("F17_usergroup");

    @Test
    public void taskCountSpreadsByAbilityAndSaveSyncsCalendar() {
        List<JSONObject> model = run.effects(0, "model");
        assertEquals(15, model.get(1).getIntValue("value"));
        assertEquals(5, model.get(2).getIntValue("value"));
        JSONObject upd = run.effects(0, "update").get(0);
        assertEquals(10, upd.getJSONObject("changed").getIntValue("curtasknum"));
        assertTrue(run.effects(0, "publish").get(0).getString("message").contains("userIds=[5000000011, 5000000012]"));
    }

    @Test
    public void groupWithoutActiveMemberIsNotSavedAndCardsShowMembers() {
        assertEquals("请至少启用一名用户组成员。", run.effects(1, "message").get(0).getString("text"));
        assertTrue(run.effects(1, "operation").get(0).getBooleanValue("cancelled"));
        assertTrue(run.effects(1, "update").isEmpty());
        // the card list shows the first group's members on load, then the clicked group's members, or its robots
        List<JSONObject> c = run.effects(2, "control");
        assertEquals("task_user", c.get(2).getString("billFormId"));
        assertEquals(2, c.get(3).getIntValue("rows"));
        assertEquals("task_user", c.get(4).getString("billFormId"));
        assertEquals(2, c.get(5).getIntValue("rows"));
        assertEquals("task_intlgrouop_user", c.get(6).getString("billFormId"));
    }
}
