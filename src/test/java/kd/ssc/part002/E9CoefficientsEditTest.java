package kd.ssc.part002;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kd.ssc.testing.Scenario;

public class E9CoefficientsEditTest {
    @Test
    public void easTasksTakeTheCoefficientOfTheirExpenseType() {
        Scenario s = Scenario.run("E9_coefficients");
        assertEquals(1.5, s.effects(0, "update").get(0).getJSONObject("changed").getDoubleValue("coefficient"), 1e-9); // no sub-entry: head value
        assertEquals(3.0, s.effects(0, "update").get(1).getJSONObject("changed").getDoubleValue("coefficient"), 1e-9); // expense type 71
        assertEquals(1.5, s.effects(0, "update").get(2).getJSONObject("changed").getDoubleValue("coefficient"), 1e-9); // head again, not carried over
        assertEquals(2.5, s.effects(1, "update").get(0).getJSONObject("changed").getDoubleValue("coefficient"), 1e-9); // bill 601's expense item 81
        assertEquals(0, s.effects(2, "update").size()); // no coefficient record for task type 402 on bill type 302
        assertEquals("er_dailyloanbill", s.result(3).getJSONObject("value").getString("entityKey"));
    }
}
