package kd.ssc.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import kd.ssc.testing.Scenario;

/** F36: a scheme saves only when its indicator weights add up to 100; it is saved named by its staff, rows ordered by classification. */
public class F36AchieveSchemesTest {
    @Test
    public void weightsMustAddUpToAHundred() {
        Scenario run = Scenario.run("F36_achschemes");
        assertEquals("绩效参数所列的所有指标权重相加必须等于100%。", run.effects(0, "message").get(0).getString("text"));
        assertTrue(run.effects(0, "operation").get(0).getBooleanValue("cancelled"));
        JSONObject row = run.effects(0, "insert").get(0).getJSONObject("row");
        assertEquals("Ann;", row.getString("assessname"));
        JSONArray entries = row.getJSONArray("entryentity_po");
        // the directly entered rating (classification 21) moves before the accuracy (22)
        assertEquals(32L, entries.getJSONObject(0).getLongValue("poachieveid"));
        assertEquals(100, entries.getJSONObject(0).getIntValue("potarget"));
        assertNull(entries.getJSONObject(0).get("pounitid"));
        // a weight is a whole percent, as the evaluation form that copies it reads it
        assertEquals(Integer.valueOf(70), entries.getJSONObject(1).get("poweight"));
        assertEquals(41L, entries.getJSONObject(1).getLongValue("pounitid"));
    }
}
