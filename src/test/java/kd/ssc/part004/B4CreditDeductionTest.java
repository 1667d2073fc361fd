package kd.ssc.part004;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson2.JSONObject;

import kd.ssc.testing.Scenario;

/** B4: credit control on an audit node, breach records, deductions and the workflow credit variable. */
public class B4CreditDeductionTest {
    private final Scenario run = Scenario.run("B4_credit");

    @Test
    public void deductionsFollowTheFlaggedRulesAndEnabledWithdrawals() {
        assertEquals(Boolean.TRUE, run.result(0).getBoolean("value"));
        assertEquals(2, run.effects(1, "insert").size());
        JSONObject pass = run.effects(2, "service").get(1);
        assertEquals("deductCreditPoints", pass.getString("method"));
        assertTrue(pass.getString("args").startsWith("[[301, 302], 2, "));
        assertTrue(pass.getString("args").contains("\"userId\":21"));
        // withdrawal 502 is disabled: only 501's rule 302 is deducted
        assertTrue(run.effects(3, "service").get(1).getString("args").startsWith("[[302], 2, "));
        // no enabled withdrawal: a zero-point log is written instead
        assertEquals("insertCreditModLogOfZero", run.effects(4, "service").get(1).getString("method"));
    }

    @Test
    public void workflowVariableListsThisAndEarlierBreaches() {
        String v = run.result(6).getString("value");
        assertTrue(v.contains("\"subScoreRuleIds\":[301]"));
        assertTrue(v.contains("\"subScoreRuleIds\":[304]"));
        assertTrue(v.contains("\"flowNodeId\":\"Proc_er_1_SSCApprove1\""));
    }
}
