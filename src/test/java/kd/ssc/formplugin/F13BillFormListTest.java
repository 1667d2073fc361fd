package kd.ssc.formplugin;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import com.alibaba.fastjson2.JSONObject;

import kd.ssc.testing.Scenario;

/** F13: the bill picker lists Chinese names of bill forms (not the admin form, not reports) and returns the chosen one. */
public class F13BillFormListTest {
    private final Scenario run = Scenario.run("F13_billformlist");

    @Test
    public void listsBillFormsAndReturnsTheFocusedOne() {
        List<String> numbers = run.effects(0, "model").stream().filter(m -> "fnumber".equals(m.getString("field")))
            .map(m -> m.getString("value")).collect(Collectors.toList());
        assertEquals(java.util.Arrays.asList("ap_payapply", "er_dailybill"), numbers);
        JSONObject ret = run.effects(0, "close").get(0).getJSONObject("returnData");
        assertEquals("F1", ret.getString("id"));
        assertEquals("Daily claim", ret.getString("name"));
    }

    @Test
    public void doubleClickReturnsTheRow() {
        JSONObject ret = run.effects(4, "close").get(0).getJSONObject("returnData");
        assertEquals("F2", ret.getString("id"));
    }

    @Test
    public void operationPickerAndTimeLimitRule() {
        JSONObject ret = run.effects(1, "close").get(0).getJSONObject("returnData");
        assertEquals("audit", ret.getString("opKey"));
        assertEquals("审核", ret.getString("opName"));
        // task rule detail: a time limit below the warning time is refused on the rule page and put back
        assertEquals("时效（小时）不能小于预警时间（小时）", run.effects(3, "message").get(0).getString("text"));
        java.util.List<JSONObject> model = run.effects(3, "model");
        assertEquals(4, model.get(model.size() - 1).getIntValue("value"));
    }

    @Test
    public void priorityRuleWithoutSavedConditionOpensEmpty() {
        assertEquals(0, run.effects(5, "error").size());
        assertEquals("task_withdrawal", run.effects(5, "control").get(0).getString("entityNumber"));
    }
}
