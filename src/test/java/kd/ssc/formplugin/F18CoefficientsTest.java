package kd.ssc.formplugin;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.ssc.testing.Scenario;

/** F18: the coefficient page lists the login centre's bill/task types and shows the clicked one's coefficients. */
public class F18CoefficientsTest {
    private final Scenario run = Scenario.run("F18_coefficients");

    @Test
    public void listsOnlyTheLoginCentresCoefficients() {
        assertEquals("100", run.effects(0, "filter").get(0).getJSONArray("default").getString(0));
        List<String> rows = run.effects(0, "model").stream().filter(m -> "billtype".equals(m.getString("field")))
            .map(m -> m.getIntValue("row") + ":" + m.getLong("value")).collect(Collectors.toList());
        assertEquals(java.util.Arrays.asList("0:302", "1:301"), rows);
        // clicking the second row shows that bill type's coefficients on the right
        java.util.Map<String, String> right = new java.util.HashMap<>();
        run.effects(0, "model").forEach(m -> right.putIfAbsent(m.getString("field"), m.getString("value")));
        assertEquals("1.5", right.get("coefficientshead"));
        assertEquals("amount", right.get("taskratio"));
        assertEquals("3", right.get("coefficientssub"));
    }

    /** A header coefficient of 0 typed in is refused with a tip; 2.5 saves the shown bill type's coefficients. */
    @Test
    public void zeroHeaderCoefficientIsRefusedAndAPositiveOneSaves() {
        assertEquals("基本信息的标准系数不能为空。", run.effects(0, "message").get(0).getString("text"));
        List<com.alibaba.fastjson2.JSONObject> updates = run.effects(0, "update");
        assertEquals(1, updates.size());
        assertEquals(5000001701L, updates.get(0).getLongValue("id"));
        assertEquals(0, new java.math.BigDecimal("2.5").compareTo(updates.get(0).getJSONObject("changed").getBigDecimal("coefficientshead")));
        assertEquals("success", run.effects(0, "message").get(1).getString("kind"));
    }
}
