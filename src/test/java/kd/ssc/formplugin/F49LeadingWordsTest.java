/*
 * Replays the F49_leadingwords scenario and checks what its first step records: the added row, the
 * limit message, the operations and the saved entry.
 */
package kd.ssc.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.ssc.testing.Scenario;

/** F49: the skill's leading words take a sixth row and refuse a seventh. */
public class F49LeadingWordsTest {
    @Test
    public void atMostSixLeadingWords() {
        Scenario run = Scenario.run("F49_leadingwords");
        assertEquals(1, run.effects(0, "model").get(0).getIntValue("addRows"));
        assertEquals("最多只允许保存6个引导语。", run.effects(0, "message").get(0).getString("text"));
        // The second recorded operation must come back cancelled, while the update still saves
        // exactly six entry rows.
        assertTrue(run.effects(0, "operation").get(1).getBooleanValue("cancelled"));
        assertEquals(6, run.effects(0, "update").get(0).getJSONObject("changed").getJSONArray("entryentity").size());
    }
}
