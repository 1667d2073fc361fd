package kd.ssc.formplugin;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import kd.ssc.testing.Scenario;

/** Indicator formula dialog: an empty expression is refused; factor numbers translate to the centre's factor names. */
public class F35FormulaTest {
    @Test
    public void returnsTheRuleWithTheTranslatedExpression() {
        Scenario run = Scenario.run("F35_formula");
        assertEquals("表达式不能为空", run.effects(0, "message").get(0).getString("text"));
        JSONObject rule = JSON.parseObject(run.effects(0, "close").get(0).getString("returnData"));
        assertEquals("F_DONE - F_BACK * 2", rule.getString("expression"));
        assertEquals("Tasks done - Tasks returned * 2", rule.getString("exprTran"));
    }
}
