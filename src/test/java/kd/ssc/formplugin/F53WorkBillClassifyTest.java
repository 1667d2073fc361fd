package kd.ssc.formplugin;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson2.JSONObject;

import kd.ssc.testing.Scenario;

/** F53: a work-bill classification's parent pick offers audited, enabled classifications that hold no work bill, itself left out. */
public class F53WorkBillClassifyTest {
    @Test
    public void parentPickOffersOnlyFreeClassifications() {
        Scenario run = Scenario.run("F53_workbill");
        JSONObject pick = run.effects(0, "form").get(0);
        assertEquals("id in (903)", pick.getJSONArray("listFilters").getString(0));
        assertEquals("id in (903)", pick.getJSONArray("treeFilters").getString(0));
    }
}
