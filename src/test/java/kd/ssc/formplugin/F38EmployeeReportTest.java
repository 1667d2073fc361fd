/*
 * Checks the employee report list plugin in two ways. A named scenario's step 0 must update two
 * reports' score and extrapoint and report success. An inline scenario built with runText supplies
 * a context, one report row and a single list step.
 */
package kd.ssc.formplugin;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson2.JSONObject;

import kd.ssc.testing.Scenario;

/** Employee performance report: recount swaps the stored extra points for those dated inside each report's period. */
public class F38EmployeeReportTest {
    @Test
    public void recountRebuildsScoreFromExtraPointsInThePeriod() {
        Scenario run = Scenario.run("F38_employeerpt");
        List<JSONObject> updates = run.effects(0, "update");
        assertEquals(2, updates.size());
        // 100 + (7 + 8) - 10; the December points fall outside November
        assertEquals(105, updates.get(0).getJSONObject("changed").getBigDecimal("score").intValue());
        // Score and extrapoint are read as BigDecimal and cut with intValue, so any fraction is
        // dropped before the comparison.
        assertEquals(15, updates.get(0).getJSONObject("changed").getBigDecimal("extrapoint").intValue());
        // 80 + 0 - 5: Bob's only points are dated in October
        assertEquals(75, updates.get(1).getJSONObject("changed").getBigDecimal("score").intValue());
        assertEquals("成功重算数据。", run.effects(0, "message").get(0).getString("text"));
    }

    @Test
    public void withoutAnEnabledCodeRuleTheListShowsNothing() {
        // The inline data holds only the report table, with no code-rule entry, so the list runs
        // without a code rule.
        Scenario run = Scenario.runText("{\"context\": {\"userId\": 1, \"orgId\": 100},"
            + " \"data\": {\"ssc_employeeachieverpt\": [{\"id\": 901, \"score\": 1}]},"
            + " \"steps\": [{\"form\": \"ssc_employeeachieverpt\", \"kind\": \"list\","
            + " \"plugin\": \"kd.ssc.task.formplugin.achieve.AchieveEmployeeRptListPlugin\"}]}");
        assertEquals("error", run.effects(0, "message").get(0).getString("kind"));
        // The step's result value must be an empty array, while the report row 901 is still
        // present in the data.
        assertEquals("[]", run.result(0).getString("value"));
    }
}
