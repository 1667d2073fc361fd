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
        run.effects(0, "model").forEach(m -> right.put(m.getString("field"), m.getString("value")));
        assertEquals("1.5", right.get("coefficientshead"));
        assertEquals("amount", right.get("taskratio"));
        assertEquals("3", right.get("coefficientssub"));
    }
}
