package kd.ssc.part002;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;

import kd.ssc.testing.Scenario;

public class E6EasBillHandlersTest {
    @Test
    public void loanBillHandlerPacksWritesBackAndImportsLoans() {
        Scenario s = Scenario.run("E6_easbillhandlers");
        String bizData = s.effects(1, "service").get(1).getJSONArray("args").getString(4);
        assertTrue(bizData.contains("\"amountApprovedOri\":\"280\"") && bizData.contains("\"id\":\"EPM1\""));
        assertTrue(bizData.contains("\"name\":\"Taxi\"")); // an expense type with no easid goes without an id
        assertTrue(s.result(2).getString("message").contains("原币核定金额")); // approved above loan amount
        assertEquals(0, new BigDecimal("300").compareTo(s.result(3).getBigDecimal("value")));
        assertEquals(0, BigDecimal.ZERO.compareTo(s.result(4).getBigDecimal("value")));
        assertEquals(2, s.effects(5, "insert").size());
        assertEquals(2, s.effects(5, "update").get(0).getJSONObject("changed").getIntValue("sourcetype")); // E0 no longer in EAS
        assertTrue(s.result(6).getString("message").contains("er_unknownbill")); // no handler for that bill
        assertEquals("TAX-A", s.result(7).getJSONObject("value").getString("Firm A")); // companies of the bill rows only
        assertEquals(2, s.result(7).getJSONObject("value").size());
        // the trip loan bill packs its expense type and payment mode though neither has an easid
        assertEquals("Taxi", s.result(9).getJSONObject("value").getJSONArray("entries").getJSONObject(0).getJSONObject("expenseType").getString("name"));
        assertEquals("Cash", s.result(9).getJSONObject("value").getJSONObject("paymode").getString("name"));
    }
}
