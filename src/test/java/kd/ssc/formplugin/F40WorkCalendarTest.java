package kd.ssc.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import kd.ssc.testing.Scenario;

/**
 * Work calendar setting: a half day ticked am+pm blocks the save; the confirmed save generates the days and syncs each group.
 * The centre page with no service centre opens uninitialized; the employee page shows the selected user's entries.
 */
public class F40WorkCalendarTest {
    @Test
    public void confirmedInitSaveGeneratesTheWeekAndPublishesPerGroup() {
        Scenario run = Scenario.run("F40_workcalendar");
        assertEquals(true, run.effects(0, "operation").get(0).getBooleanValue("cancelled"));
        JSONObject calendar = run.effects(0, "insert").stream()
            .filter(i -> "ssc_workcalendarsetting".equals(i.getString("entity"))).findFirst().get().getJSONObject("row");
        JSONArray days = calendar.getJSONArray("dateentry");
        List<String> types = days.stream().map(d -> ((JSONObject) d).getString("datetype")).collect(Collectors.toList());
        // 3-9 March 2025: Monday-Thursday work, Friday afternoon off, weekend rest
        assertEquals("[1, 1, 1, 1, 6, 4, 4]", types.toString());
        assertEquals("2025-03-03", days.getJSONObject(0).getString("date"));
        // one message per group of centre 100 (the other centre's group is left out)
        assertEquals(2, run.effects(0, "publish").size());
        assertEquals(1, run.effects(0, "insert").stream()
            .filter(i -> "ssc_workcalendar_init".equals(i.getString("entity"))).count());
    }

    @Test
    public void copyRangeEndingBeforeItsStartIsRefused() {
        Scenario run = Scenario.run("F40_workcalendar");
        assertEquals(1, run.effects(1, "message").stream().filter(m -> "tip".equals(m.getString("kind"))).count());
    }

    @Test
    public void centrePageWithNoServiceCentreOpensUninitialized() {
        Scenario run = Scenario.run("F40_workcalendar_nocentre");
        assertTrue(run.effects(0, "error").isEmpty());
        assertEquals(true, lastEnable(run, "bar_init"));
        assertEquals(false, lastEnable(run, "bar_batchset"));
    }

    /** The employee page opens with a service centre: the year is filled before the centre's change reloads the calendar. */
    @Test
    public void employeePageWithAServiceCentreOpens() {
        Scenario run = Scenario.run("F40_workcalendar_employee");
        assertTrue(run.effects(0, "error").isEmpty());
        assertTrue(run.effects(1, "error").isEmpty());
    }

    /** Switching the user group shows the entries of the new group's first user (Bob's overtime). */
    @Test
    public void switchingGroupShowsTheNewFirstUsersEntries() {
        assertEquals(1, addedRows(Scenario.run("F40_workcalendar_employee"), 0, "overtimeentryentity"));
    }

    /** The "not on duty" filter shows the entries of the filtered list's first user (Cid's leave). */
    @Test
    public void dutyFilterShowsTheFilteredFirstUsersEntries() {
        assertEquals(1, addedRows(Scenario.run("F40_workcalendar_employee"), 1, "offtimeentryentity"));
    }

    private static int addedRows(Scenario run, int step, String entry) {
        return run.effects(step, "model").stream().filter(m -> entry.equals(m.getString("entry")))
            .mapToInt(m -> m.getIntValue("addRows")).sum();
    }

    private static Boolean lastEnable(Scenario run, String key) {
        List<JSONObject> states = run.effects(0, "control").stream()
            .filter(c -> key.equals(c.getString("key")) && c.containsKey("enable")).collect(Collectors.toList());
        return states.get(states.size() - 1).getBoolean("enable");
    }
}
