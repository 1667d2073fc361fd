/*
 * Runs the F66_reduction scenario and checks that its first result is a single bill row whose
 * amounts agree.
 */
package kd.ssc.formplugin;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;

import org.junit.Test;

import com.alibaba.fastjson2.JSONArray;

import kd.ssc.testing.Scenario;

/** Approved-amount report: the centre's and organisation's reduction totals, one row per bill. */
public class F66ReductionAccountReportTest {
    @Test
    public void listsReductionsOfTheChosenCentreAndOrg() {
        JSONArray rows = Scenario.run("F66_reduction").result(0).getJSONArray("value");
        assertEquals(1, rows.size());
        assertEquals("BX-1", rows.getJSONObject(0).getString("billno"));
        // compareTo ignores scale, so 150 and 150.00 are equal. The reduction of 20 is the amount
        // 150 minus the approved 130.
        assertEquals(0, new BigDecimal("150").compareTo(rows.getJSONObject(0).getBigDecimal("amountcount")));
        assertEquals(0, new BigDecimal("130").compareTo(rows.getJSONObject(0).getBigDecimal("approvedcount")));
        assertEquals(0, new BigDecimal("20").compareTo(rows.getJSONObject(0).getBigDecimal("reductionamount")));
    }
}
