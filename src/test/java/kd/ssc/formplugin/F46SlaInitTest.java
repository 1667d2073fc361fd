package kd.ssc.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson2.JSONObject;

import kd.ssc.testing.Scenario;

/**
 * F46: a centre's SLA opening setting takes the accounting company above it and that company's book currency;
 * a centre that is its own accounting org takes its accounting system's currency, and is set up only once.
 */
public class F46SlaInitTest {
    @Test
    public void settingTakesTheAccountingOrgsCurrencyOncePerCentre() {
        Scenario run = Scenario.run("F46_slainit");
        JSONObject saved = run.effects(0, "insert").get(0).getJSONObject("row");
        assertEquals(100L, saved.getLongValue("org"));
        assertEquals(1L, saved.getLongValue("accountingorg"));
        assertEquals(11L, saved.getLongValue("standardcurrency"));
        assertEquals(21L, saved.getLongValue("exratetable"));
        assertEquals("save", run.effects(0, "close").get(0).getString("returnData"));
        assertEquals(12L, run.effects(1, "model").get(2).getLongValue("value"));
        assertEquals("该组织已初始设置，不能重复设置。", run.effects(1, "message").get(0).getString("text"));
        assertTrue(run.effects(1, "insert").isEmpty());
    }
}
