package kd.ssc.formplugin;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson2.JSONObject;

import kd.ssc.testing.Scenario;

/** F10: the team-leader index shows the figures the index task counted; a figure opens its task list. */
public class F10ManageIndexTest {
    private final Scenario run = Scenario.run("F10_manageindex");

    @Test
    public void leaderIndexShowsComputedCounts() {
        Map<String, String> labels = new HashMap<>();
        for (JSONObject c : run.effects(1, "control")) {
            if (c.containsKey("text")) {
                labels.put(c.getString("key"), c.getString("text"));
            }
        }
        assertEquals("3", labels.get("distributed"));
        assertEquals("3", labels.get("processing"));
        assertEquals("1", labels.get("expire"));
        assertEquals("0", labels.get("tobeassigned"));
        // clicking the in-process figure opens task administration on the centre's processing pool
        JSONObject form = run.effects(1, "form").get(0);
        assertEquals("task_administrate", form.getString("formId"));
        assertEquals("1", form.getJSONObject("params").getString("pooltype"));
        assertEquals("100", form.getJSONObject("params").getString("sscid"));
    }
}
