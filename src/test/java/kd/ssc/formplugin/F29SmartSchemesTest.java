package kd.ssc.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson2.JSONObject;

import kd.ssc.testing.Scenario;

/**
 * F29: saving a smart scheme (its name typed, its warning time left unset) is refused while two checkpoints share a name; once
 * saved, with its English name, the centre's older scheme is disabled. A new scheme is stamped with its creation time, so
 * it stays the centre's enabled one.
 */
public class F29SmartSchemesTest {
    private final Scenario run = Scenario.run("F29_smartschemes");

    @Test
    public void saveChecksCheckpointNamesAndKeepsOneEnabledScheme() {
        List<JSONObject> saves = run.effects(0, "operation");
        assertFalse(saves.get(0).getBooleanValue("success"));
        assertTrue(saves.get(0).getString("errors").contains("质检点分录列表中存在名称（Invoice amount）相同的质检点"));
        assertTrue(saves.get(2).getBooleanValue("success"));
        List<JSONObject> updates = run.effects(0, "update");
        assertEquals(2, updates.size());
        assertEquals(801L, updates.get(1).getLongValue("id"));
        assertEquals("0", updates.get(1).getJSONObject("changed").getString("enable"));
        // the English name the save adds is saved with the scheme
        assertEquals(802L, updates.get(0).getLongValue("id"));
        assertEquals("Intelligent Quality Detect", updates.get(0).getJSONObject("changed").getJSONObject("name").getString("en_US"));
    }

    @Test
    public void aNewSchemeGetsItsCreationTimeAndStaysTheOnlyEnabledOne() {
        JSONObject created = run.effects(1, "insert").get(0);
        assertTrue(created.getJSONObject("row").getString("createtime") != null);
        List<JSONObject> updates = run.effects(1, "update");
        assertEquals(2, updates.size());
        for (JSONObject u : updates) {
            assertTrue(u.getLongValue("id") == 803L || u.getLongValue("id") == 804L);
            assertEquals("0", u.getJSONObject("changed").getString("enable"));
        }
    }
}
