/*
 * Step 0 opens the clerk index, step 1 writes the counted figures as rows, and step 2 shows them
 * as labels; the test ties the three together.
 */
package kd.ssc.formplugin;

import static org.junit.Assert.assertEquals;

import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;


import kd.ssc.testing.Scenario;

/** F09: a clerk without team-leader rights lands on the clerk index, whose figures the index task counts from the tasks and the index shows. */
public class F09ClerkIndexTest {
    private final Scenario run = Scenario.run("F09_index");

    @Test
    public void clerkGetsSalesIndexAndCountsAreComputed() {
        assertEquals("task_salesindex", run.effects(0, "form").get(0).getString("formId"));
        assertEquals("tip", run.effects(0, "message").get(0).getString("kind"));
        // Keys the inserted rows of task_saleindexdata_update by propname; Collectors.toMap throws
        // IllegalStateException on a repeated name, so a duplicate row fails the test.
        Map<String, Integer> sale = run.effects(1, "insert").stream()
            .filter(i -> "task_saleindexdata_update".equals(i.getString("entity"))).map(i -> i.getJSONObject("row"))
            .collect(Collectors.toMap(r -> r.getString("propname"), r -> r.getIntValue("propvalue")));
        assertEquals(Integer.valueOf(3), sale.get("sale_myprocess"));
        assertEquals(Integer.valueOf(2), sale.get("sale_normal"));
        assertEquals(Integer.valueOf(1), sale.get("sale_pause"));
        assertEquals(Integer.valueOf(1), sale.get("sale_expirestate"));
        Map<String, String> labels = new java.util.HashMap<>();
        // Only control effects that carry text become labels, and the label values must match
        // sale_normal 2 and sale_myprocess 3.
        run.effects(2, "control").stream().filter(c -> c.containsKey("text")).forEach(c -> labels.put(c.getString("key"), c.getString("text")));
        assertEquals("2", labels.get("normal"));
        assertEquals("3", labels.get("myprocess"));
    }
}
