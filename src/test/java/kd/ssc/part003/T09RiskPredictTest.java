package kd.ssc.part003;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson2.JSONObject;

import kd.ssc.testing.Scenario;

/** T9: quality-check results train the risk model; a prediction message writes the task's risk back. */
public class T09RiskPredictTest {
    @Test
    public void trainedModelPredictsTheTasksRisk() {
        Scenario run = Scenario.run("T09_riskpredict");
        assertEquals(true, run.result(2).getBooleanValue("value"));
        JSONObject upd = run.effects(3, "update").get(0);
        assertEquals(63L, upd.getLongValue("id"));
        assertTrue(upd.getJSONObject("changed").containsKey("predictlevel"));
        assertTrue(upd.getJSONObject("changed").getBigDecimal("predictvalue").signum() >= 0);
        assertEquals("ack", run.effects(3, "ack").get(0).getString("action"));
    }
}
