/*
 * Runs F44_slacontract and checks two effects of step 0. One is the control effect keyed
 * lbbillamtrecsumval, found by key among all control effects. The other is the condetails array in
 * the first update, which must hold exactly the two copied rows.
 */
package kd.ssc.formplugin;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import kd.ssc.testing.Scenario;

/** Picking contract details on a contract copies their rows (linked by source row) and relabels the amounts. */
public class F44SlaContractTest {
    @Test
    public void contractDetailsRowsAreCopiedAndSaved() {
        Scenario run = Scenario.run("F44_slacontract");
        List<JSONObject> controls = run.effects(0, "control");
        assertEquals("¥12.50", controls.stream().filter(c -> "lbbillamtrecsumval".equals(c.getString("key")))
            .findFirst().get().getString("text"));
        JSONArray rows = run.effects(0, "update").get(0).getJSONObject("changed").getJSONArray("condetails");
        assertEquals(2, rows.size());
        // sourceentryid ties the first copied row back to detail row 411.
        assertEquals(411L, rows.getJSONObject(0).getLongValue("sourceentryid"));
        assertEquals(5, rows.getJSONObject(1).getIntValue("qty"));
    }
}
