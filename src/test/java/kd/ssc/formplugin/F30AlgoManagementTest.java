package kd.ssc.formplugin;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import com.alibaba.fastjson2.JSONObject;

import kd.ssc.testing.Scenario;

/** F30: the training detail report draws the trained model's features by importance and shows the last training record. */
public class F30AlgoManagementTest {
    @Test
    public void featuresByImportanceAndLastTraining() {
        Scenario run = Scenario.run("F30_algomanage");
        JSONObject pie = run.effects(3, "control").get(0).getJSONObject("chart").getJSONArray("series").getJSONObject(0);
        // the bill amount tells the passed claim from the failed one; the total row is left out
        assertEquals(Arrays.asList("单据金额=0.25", "任务类型=0.0", "审核人历史50条质检任务准确率(%)=0.0"),
                pie.getJSONArray("data").toJavaList(String.class));
        assertEquals(2, run.effects(3, "model").get(0).getIntValue("value"));
        assertEquals(1, run.effects(3, "model").get(1).getIntValue("value"));
    }
}
