package kd.ssc.part003;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import kd.ssc.testing.Scenario;

/** T7: a calendar message rebuilds the month's work periods of the centre, group and each user. */
public class T07WorkCalendarPeriodsTest {
    @Test
    public void monthlyPeriodsWithOvertimeAndBadMessageRecorded() {
        Scenario run = Scenario.run("T07_workperiod");
        assertEquals(61L, run.effects(0, "delete").get(0).getLongValue("id"));
        List<JSONObject> ins = run.effects(0, "insert");
        assertEquals(4, ins.size());
        JSONObject user1 = ins.get(2).getJSONObject("row");
        assertEquals("1", user1.getString("user"));
        JSONArray days = JSON.parseArray(user1.getString("monthlyworkperiod_tag"));
        // the holiday on the 3rd has no periods; the 2nd ends at 20:00 with the overtime
        assertEquals(1, days.size());
        assertEquals(2000, days.getJSONObject(0).getJSONArray("workPeriods").getJSONObject(1).getIntValue("end"));
        assertTrue(run.effects(1, "insert").get(0).getString("entity").equals("task_mq_faile"));
        assertEquals("ack", run.effects(1, "ack").get(0).getString("action"));
        // centre 200: the group rests on the 2nd and a personal entry falls on a day the centre has none;
        // the centre's row still holds its working 2nd
        List<JSONObject> ssc200 = run.effects(2, "insert");
        assertEquals(1, ssc200.size());
        assertEquals("ssc_userworkperiod", ssc200.get(0).getString("entity"));
        JSONArray sscDays = JSON.parseArray(ssc200.get(0).getJSONObject("row").getString("monthlyworkperiod_tag"));
        assertEquals(2, sscDays.getJSONObject(0).getIntValue("day"));
    }
}
