package kd.ssc.formplugin;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson2.JSONObject;

import kd.ssc.testing.Scenario;

/** The parent-classification F7 offers only enabled, audited classifications no service project uses. */
public class F43SlaClassifyTest {
    @Test
    public void parentF7IsLimitedToUnusedClassifications() {
        JSONObject f7 = Scenario.run("F43_slaclassify").effects(0, "form").get(0);
        assertEquals("[\"id in (11)\"]", String.valueOf(f7.get("listFilters")));
    }
}
