/*
 * Reads control, filter and form effects from three steps of the F07_disrulematch scenario. Step 0
 * compares a task with a rule query, step 1 runs without a query, and step 2 works the query list.
 */
package kd.ssc.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import com.alibaba.fastjson2.JSONObject;

import kd.ssc.testing.Scenario;

/** F07: matching a task against a rule query marks only the dimension that differs (task type). */
public class F07DisRuleMatchTest {
    private final Scenario run = Scenario.run("F07_disrulematch");

    @Test
    public void onlyTheDifferingDimensionIsMarked() {
        List<JSONObject> c = run.effects(0, "control");
        // A control counts as marked when its effect carries a url, and the keys of all marked
        // controls are collected.
        List<String> marked = c.stream().filter(x -> x.containsKey("url")).map(x -> x.getString("key")).collect(Collectors.toList());
        assertEquals(java.util.Collections.singletonList("tasktype_image"), marked);
        // Both type names are shown, Pay in the first label and Exp in the second, which is the
        // one dimension that differs.
        assertEquals("Pay", c.stream().filter(x -> "tasktype_name".equals(x.getString("key"))).findFirst().get().getString("text"));
        assertEquals("Exp", c.stream().filter(x -> "tasktype_name2".equals(x.getString("key"))).findFirst().get().getString("text"));
    }

    @Test
    public void missingQueryShowsNothingAndTheQueryListOffersTheCentresTypesAndOpensTheRule() {
        assertTrue(run.effects(1, "control").isEmpty());
        // The second filter effect offers the centre's task types, compared as a JSON array
        // string.
        assertEquals("[\"11\"]", run.effects(2, "filter").get(1).getJSONArray("items").toString());
        JSONObject form = run.effects(2, "form").get(0);
        assertEquals("task_disrule", form.getString("formId"));
        // the link on the second selected row opens that row's rule
        assertEquals("5000001112", form.getString("pkId"));
    }
}
