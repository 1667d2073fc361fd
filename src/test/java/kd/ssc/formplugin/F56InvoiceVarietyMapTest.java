package kd.ssc.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import kd.ssc.testing.Scenario;

/** Invoice-type mapping: a duplicate enabled source code blocks enabling; the cache holds the enabled, trimmed mappings. */
public class F56InvoiceVarietyMapTest {
    @Test
    public void duplicateIsRefusedAndCacheHoldsEnabledMappings() {
        Scenario run = Scenario.run("F56_invoicemap");
        assertTrue(run.effects(0, "operation").get(0).getBooleanValue("cancelled"));
        assertEquals(403L, run.effects(0, "update").get(0).getLongValue("id"));
        JSONObject cache = JSON.parseObject(run.result(1).getString("value"));
        assertEquals("10", cache.getString("01"));
        assertEquals("12", cache.getString("04"));
        assertEquals(2, cache.size());
        // two disabled rows with one source code cannot be enabled together
        assertTrue(run.effects(2, "operation").get(0).getBooleanValue("cancelled"));
        assertTrue(run.effects(2, "update").isEmpty());
    }
}
