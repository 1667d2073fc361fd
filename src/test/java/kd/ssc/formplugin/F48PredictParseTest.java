package kd.ssc.formplugin;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson2.JSONObject;

import kd.ssc.testing.Scenario;

/** F48: the mini panel of a task's prediction shows the three factors that weigh most against it; its label opens the detail. */
public class F48PredictParseTest {
    @Test
    public void topThreeFactorsAgainstThePrediction() {
        Scenario run = Scenario.run("F48_predict");
        List<JSONObject> c = run.effects(1, "control");
        // the month and day of the creation time count as one factor, by the larger weight
        assertEquals("报销金额", c.get(0).getString("text"));
        assertEquals("35%", c.get(1).getString("text"));
        assertEquals("创建时间", c.get(3).getString("text"));
        assertEquals(20, c.get(5).getIntValue("percent"));
        assertEquals("组织", c.get(6).getString("text"));
        assertEquals("12%", c.get(7).getString("text"));
        JSONObject detail = run.effects(1, "form").get(0);
        assertEquals("task_predict_parse", detail.getString("formId"));
        assertEquals(5000000401L, detail.getJSONObject("params").getLongValue("taskId"));
        assertEquals(1, run.effects(1, "close").size());
    }
}
