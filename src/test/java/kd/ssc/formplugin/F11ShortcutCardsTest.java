/*
 * Steps 0 to 2 each open one setup list that is checked against expected, and step 3 opens
 * ssc_index.
 */
package kd.ssc.formplugin;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson2.JSONObject;

import kd.ssc.testing.Scenario;

/** F11: a setup card opens its list in a new tab, captioned from the entity's form name. */
public class F11ShortcutCardsTest {
    private final Scenario run = Scenario.run("F11_cards");

    @Test
    public void cardsOpenTheirListsCaptionedByFormName() {
        // Each caption is the entity's form name followed by -列表, and pair i is checked against
        // the form effect at index i.
        String[][] expected = {{"task_billtype", "Bill types-列表"}, {"task_withdrawal", "Withdrawal reasons-列表"},
            {"task_disrule", "Distribution rules-列表"}};
        for (int i = 0; i < expected.length; i++) {
            JSONObject form = run.effects(i, "form").get(0);
            assertEquals(expected[i][0], form.getString("billFormId"));
            assertEquals(expected[i][1], form.getString("caption"));
        }
        assertEquals("ssc_index", run.effects(3, "form").get(0).getString("formId"));
    }
}
