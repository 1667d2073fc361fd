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
        // the auditor's accuracy (1 of 2 checks complete: 0.50) matches the trained records' accuracy
        assertEquals("0.65", upd.getJSONObject("changed").getString("predictvalue"));
        assertEquals("ack", run.effects(3, "ack").get(0).getString("action"));
    }
}
