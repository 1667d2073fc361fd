package kd.ssc.formplugin;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import kd.ssc.testing.Scenario;

/** Indicator formula dialog: an empty expression is refused; factor numbers translate to the centre's factor names; an indicator's type can be changed. */
public class F35FormulaTest {
    @Test
    public void returnsTheRuleWithTheTranslatedExpression() {
        Scenario run = Scenario.run("F35_formula");
        assertEquals("表达式不能为空", run.effects(0, "message").get(0).getString("text"));
        JSONObject rule = JSON.parseObject(run.effects(0, "close").get(0).getString("returnData"));
        assertEquals("F_DONE - F_BACK * 2", rule.getString("expression"));
        assertEquals("Tasks done - Tasks returned * 2", rule.getString("exprTran"));
        // a stored assessment indicator opens with its scoring methods; made a display one, it scores directly
        assertEquals(0, run.effects(1, "error").size());
        assertEquals("[\"line\",\"ratio\",\"direct\",\"custom\"]", run.effects(1, "control").stream()
            .filter(c -> c.containsKey("comboItems")).findFirst().get().getJSONArray("comboItems").toJSONString());
        java.util.List<JSONObject> model = run.effects(1, "model");
        assertEquals("direct", model.stream().filter(m -> "scoringmethod".equals(m.getString("field"))).findFirst().get().getString("value"));
    }
}
