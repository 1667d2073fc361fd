/*
 * Runs F66_reduction and expects step 0's result to hold exactly two rows. BX-1 comes first with
 * reductionamount 20, and the second row has approvedcount 50.
 */
package kd.ssc.formplugin;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;

import org.junit.Test;

import com.alibaba.fastjson2.JSONArray;

import kd.ssc.testing.Scenario;

/** Approved-amount report: the centre's and organisation's reduction rows, one per amount entry. */
public class F66ReductionAccountReportTest {
    @Test
    public void listsReductionsOfTheChosenCentreAndOrg() {
        JSONArray rows = Scenario.run("F66_reduction").result(0).getJSONArray("value");
        assertEquals(2, rows.size());
        assertEquals("BX-1", rows.getJSONObject(0).getString("billno"));
        // BigDecimal compareTo is used so that 20 and 20.00 both pass.
        assertEquals(0, new BigDecimal("20").compareTo(rows.getJSONObject(0).getBigDecimal("reductionamount")));
        assertEquals(0, new BigDecimal("50").compareTo(rows.getJSONObject(1).getBigDecimal("approvedcount")));
    }
}
