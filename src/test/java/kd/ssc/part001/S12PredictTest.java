package kd.ssc.part001;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import kd.ssc.testing.Scenario;

/**
 * S12: tasks uploaded to the prediction service train it; a new task's prediction is saved from its answer; the
 * executor saves the decision service's verdict on the task's bill first.
 */
public class S12PredictTest {
    private final Scenario run = Scenario.run("S12_predict");

    @Test
    public void predictionOfTheTaskIsSavedFromTheTrainedRecords() {
        assertEquals(4, run.effects(1, "update").size()); // the row without a task id stays
        // creator 7's credit file has a level but no credit value or unqualified count yet
        JSONObject saved = run.effects(3, "insert").get(0).getJSONObject("row");
        assertEquals(401, saved.getIntValue("taskid"));
        // similar records 301, 302 (4 values shared, not passed), 303 (2 shared, passed): (8 + 0.5) / (10 + 1)
        assertEquals(0.7727, saved.getDoubleValue("predictpassratio"), 1e-9);
        assertEquals(0, saved.getIntValue("predictpass"));
        assertEquals(JSON.parseArray("[\"811\",\"812\"]"), JSON.parseArray(saved.getString("withdrawal")));
        assertTrue(saved.getString("similartask").contains("\"302\""));
    }

    @Test
    public void executorDecidesAndPredictsATaskLikeThePassedOnes() {
        // the decision service's text reply gives the task's insight result
        JSONObject insight = run.effects(5, "insert").get(0).getJSONObject("row");
        assertEquals("success", insight.getString("schemastatus"));
        assertEquals(88, insight.getIntValue("schemascore"));
        JSONObject saved = run.effects(5, "insert").get(1).getJSONObject("row");
        assertEquals(402, saved.getIntValue("taskid"));
        assertEquals(1, saved.getIntValue("predictpass"));
    }

    @Test
    public void unknownTaskSendsNothing() {
        assertTrue(run.effects(4, "service").isEmpty());
        assertTrue(run.effects(4, "insert").isEmpty());
    }
}
