package kd.ssc.formplugin;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson2.JSONObject;

import kd.ssc.testing.Scenario;

/** F37: extra points are checked against the picked indicator's limits (a score entered first is checked when the indicator comes). */
public class F37AchieveEvaluateTest {
    @Test
    public void scoreOutsideTheIndicatorsLimitsIsReported() {
        Scenario run = Scenario.run("F37_achevaluate");
        List<JSONObject> messages = run.effects(0, "message");
        assertEquals(2, messages.size());
        assertEquals("加减分值大于指标分值最大值。", messages.get(0).getString("text"));
        assertEquals("加减分值小于指标分值最小值。", messages.get(1).getString("text"));
        JSONObject saved = run.effects(0, "insert").get(0).getJSONObject("row");
        assertEquals(23L, saved.getLongValue("project"));
        assertEquals(10, saved.getIntValue("score"));
        assertEquals(1, run.effects(0, "close").size());
    }
}
