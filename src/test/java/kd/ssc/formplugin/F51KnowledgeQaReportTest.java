/*
 * Runs F51_qareport and reads the value array of step 0's result, expecting exactly two rows in a
 * fixed order. The Invoices row comes first with 3 asks, of which 2 were satisfied; the second row
 * has no satisfied answers.
 */
package kd.ssc.formplugin;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import kd.ssc.testing.Scenario;

/** The Q&A report counts questions per knowledge item and how many were answered to satisfaction. */
public class F51KnowledgeQaReportTest {
    @Test
    public void countsAsksAndSatisfiedAnswersPerKnowledge() {
        JSONArray rows = Scenario.run("F51_qareport").result(0).getJSONArray("value");
        assertEquals(2, rows.size());
        JSONObject top = rows.getJSONObject(0);
        assertEquals("Invoices", top.getString("subject"));
        assertEquals(3, top.getIntValue("asknum"));
        assertEquals(2, top.getIntValue("satisfynum"));
        // getIntValue returns 0 for a missing key as well, so this also passes if satisfynum is
        // absent.
        assertEquals(0, rows.getJSONObject(1).getIntValue("satisfynum"));
    }
}
