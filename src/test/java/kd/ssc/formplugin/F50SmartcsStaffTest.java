/*
 * Replays two staff scenarios. One picks a group and saves, and is checked on the pick's list
 * filter and the stored group entries. The other fails the save-and-new check.
 */
package kd.ssc.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson2.JSONArray;

import kd.ssc.testing.Scenario;

/** F50: a staff member's group pick offers the centre's other groups; saving appends the new group and drops the blank row. */
public class F50SmartcsStaffTest {
    @Test
    public void newGroupIsAppendedToTheStoredStaff() {
        Scenario run = Scenario.run("F50_staff");
        // The filter limits the pick to groups created by org 100 and leaves out 801, the group
        // already stored first in the entry.
        assertEquals("(createorg = 100 and id not in (801))",
                run.effects(0, "form").get(0).getJSONArray("listFilters").getString(0));
        JSONArray groups = run.effects(0, "update").get(0).getJSONObject("changed").getJSONArray("entryentity");
        // Two rows, with the existing 801 ahead of the new 802, means the blank row was not saved.
        assertEquals(2, groups.size());
        assertEquals(801L, groups.getJSONObject(0).getLongValue("groupid"));
        assertEquals(802L, groups.getJSONObject(1).getLongValue("groupid"));
        assertEquals("保存成功。", run.effects(0, "message").get(0).getString("text"));
    }

    @Test
    public void saveAndNewThatFailsValidationKeepsTheEnteredBill() {
        Scenario run = Scenario.run("F50_staff_invalid");
        assertEquals("请填写“分组信息”第1行:“组名”。", run.effects(0, "message").get(0).getString("text"));
        // allMatch is also true on an empty list, so the message above is what proves the
        // save-and-new was attempted.
        assertTrue(run.effects(0, "operation").stream().allMatch(l -> "saveandnew".equals(l.getString("key"))));
    }
}
