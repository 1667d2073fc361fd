package kd.ssc.part003;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson2.JSONObject;

import kd.ssc.testing.Scenario;

/** T2: a team lead hands two waiting tasks to a group member, and matches a third against a rule. */
public class T02ManualDistributionTest {
    @Test
    public void tasksGoToTheChosenUser() {
        Scenario run = Scenario.run("T02_manualdis");
        assertEquals(Arrays.asList(11, 12), run.result(0).getJSONArray("value").toJavaList(Integer.class));
        List<JSONObject> upd = run.effects(0, "update");
        assertEquals(2, upd.size());
        JSONObject changed = upd.get(0).getJSONObject("changed");
        assertEquals("1", changed.getString("pooltype"));
        assertEquals(1L, changed.getLongValue("personid"));
        assertEquals(31L, changed.getLongValue("usergroup"));
        JSONObject change = run.effects(0, "insert").get(0).getJSONObject("row");
        assertEquals(9L, change.getLongValue("operatorid"));
        assertEquals(2, run.effects(0, "publish").size());
        // matching a third task against the chosen rule names the rule's group that can take it
        assertEquals(Arrays.asList(31), run.result(1).getJSONObject("value").getJSONArray("401").toJavaList(Integer.class));
    }
}
