package kd.ssc.formplugin;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;

import org.junit.Test;

import kd.ssc.testing.Scenario;

/** A quantity change on a settle bill re-prices its row and re-totals the bill, its tax and its labels. */
public class F45SlaServiceBillTest {
    private final Scenario run = Scenario.run("F45_slabill");

    private BigDecimal last(String field) {
        return last(0, field);
    }

    private BigDecimal last(int step, String field) {
        return run.effects(step, "model").stream().filter(m -> field.equals(m.getString("field")))
            .reduce((a, b) -> b).map(m -> m.getBigDecimal("value")).get();
    }

    @Test
    public void quantityChangeCascadesToTotalsAndTax() {
        assertEquals(0, new BigDecimal("100").compareTo(last("bdamount")));
        assertEquals(0, new BigDecimal("226").compareTo(last("billamtstd")));
        assertEquals(0, new BigDecimal("113").compareTo(last("billamt")));
        // a 6 % tax: 113 * 0.06 / 1.06 = 6.3962264151, shown rounded to the currency's two places
        assertEquals(0, new BigDecimal("6.3962264151").compareTo(last("taxamt")));
        assertEquals("¥6.40", run.effects(0, "control").stream().filter(c -> "lbtaxamtval".equals(c.getString("key")))
            .reduce((a, b) -> b).get().getString("text"));
    }

    private BigDecimal last(int step, String field, int row) {
        return run.effects(step, "model").stream().filter(m -> field.equals(m.getString("field")) && m.getIntValue("row") == row)
            .reduce((a, b) -> b).map(m -> m.getBigDecimal("value")).get();
    }

    /** A header tax-rate change re-taxes every detail row, not only the current one (the second, selected). */
    @Test
    public void taxRateChangeRetaxesEveryDetailRow() {
        assertEquals("return", run.result(2).getString("effect"));
        // 13 %: 50 * 0.13 / 1.13 and 13 * 0.13 / 1.13
        assertEquals(0, new BigDecimal("5.7522123894").compareTo(last(2, "taxamount", 1)));
        assertEquals(0, new BigDecimal("44.2477876106").compareTo(last(2, "vouchnotaxamt", 1)));
        assertEquals(0, new BigDecimal("1.4955752212").compareTo(last(2, "taxamount", 0)));
        assertEquals(0, new BigDecimal("11.5044247788").compareTo(last(2, "vouchnotaxamt", 0)));
    }

    /** An exchange-rate change on an estimate bill re-rates its detail rows and the header totals, not only amountstd. */
    @Test
    public void exchangeRateChangeOnEstimateBillReratesDetailRows() {
        assertEquals(0, new BigDecimal("39").compareTo(last(3, "vouchamtstd", 0)));
        assertEquals(0, new BigDecimal("39").compareTo(last(3, "billamtstd")));
    }

    /** A new settle bill of the user's org is locked until that org's SLA initial setting exists. */
    @Test
    public void newBillOfAnOrgWithoutSlaSettingIsLocked() {
        assertEquals("SSC没有进行SLA初始化设置，请维护", run.effects(1, "message").get(0).getString("text"));
        assertEquals(false, run.effects(1, "control").stream().filter(c -> "contentpanel".equals(c.getString("key")))
            .findFirst().get().getBoolean("enable"));
    }
}
