package kd.ssc.formplugin;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson2.JSONObject;

import kd.ssc.testing.Scenario;

/** Credit waiting times: the centre's rows load by credit level; disable writes only the rows not yet disabled. */
public class F32WaitTimeTest {
    @Test
    public void disableUpdatesOnlyTheEnabledRowAndTellsTheParent() {
        Scenario run = Scenario.run("F32_waittime");
        // loaded rows: level B (max 60) before level A (max 100); the other centre's row is left out
        List<JSONObject> ids = run.effects(1, "model").stream().filter(m -> "id".equals(m.getString("field")))
            .collect(java.util.stream.Collectors.toList());
        assertEquals(2, ids.size());
        assertEquals(72L, ids.get(0).getLongValue("value"));
        List<JSONObject> updates = run.effects(1, "update");
        assertEquals(1, updates.size());
        assertEquals(71L, updates.get(0).getLongValue("id"));
        assertEquals("0", updates.get(0).getJSONObject("changed").getString("enable"));
        JSONObject msg = run.effects(1, "message").get(0);
        assertEquals("task_creditapplication", msg.getString("form"));
        assertEquals("禁用成功。", msg.getString("text"));
    }
}
