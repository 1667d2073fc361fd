package kd.ssc.formplugin;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Test;

import com.alibaba.fastjson2.JSONObject;

import kd.ssc.testing.Scenario;

/** F08: the first rule query builds the query table from the rules (one row per group member and org) and marks it built; saving a rule rebuilds its rows. */
public class F08DisRuleQueryInitTest {
    private final Scenario run = Scenario.run("F08_disrule_query");

    @Test
    public void queryTableIsBuiltOnceThenOpened() {
        List<JSONObject> rows = run.effects(0, "insert").stream().map(i -> i.getJSONObject("row")).collect(Collectors.toList());
        Set<Long> users = rows.stream().map(r -> r.getLong("userfield")).collect(Collectors.toSet());
        assertEquals(new HashSet<>(Arrays.asList(5000000011L, 5000000012L)), users);
        assertEquals(101L, rows.get(0).getLongValue("orgfield"));
        assertEquals(301L, rows.get(0).getLongValue("taskbill"));
        assertEquals("1", run.effects(0, "update").get(0).getJSONObject("changed").getString("paramvalue"));
        assertEquals("task_disrule_query", run.effects(0, "form").get(0).getString("billFormId"));
    }

    @Test
    public void savingARuleRebuildsItsQueryRows() {
        assertEquals(2, run.effects(1, "delete").size());
        List<JSONObject> rows = run.effects(1, "insert").stream().map(i -> i.getJSONObject("row")).collect(Collectors.toList());
        assertEquals(2, rows.size());
        assertEquals(5, rows.get(0).getIntValue("priority"));
        // a new rule's group and org range give one row per member
        rows = run.effects(2, "insert").stream().map(i -> i.getJSONObject("row")).filter(r -> r.containsKey("userfield")).collect(Collectors.toList());
        assertEquals(2, rows.size());
        assertEquals(100L, rows.get(0).getLongValue("orgfield"));
    }
}
