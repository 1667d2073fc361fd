/*
 * Holds two independent tests: one runs the B1_achieve scenario and reads the evaluation rows its
 * step 1 inserts, the other calls the score engines from ScoreComputeFactory directly with fixed
 * BigDecimal inputs for two compute types.
 */
package kd.ssc.part004;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.math.BigDecimal;
import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import kd.ssc.enums.achieve.ScoreComputeTypeEnum;
import kd.ssc.task.business.achieve.factory.ScoreComputeFactory;
import kd.ssc.testing.Scenario;

/** B1: generating evaluations from a scheme computes each indicator's actual value per person. */
public class B1AchieveEvaluationTest {

    @Test
    public void evaluationsCarryTheInspectedTaskCountFormula() {
        Scenario run = Scenario.run("B1_achieve");
        List<JSONObject> ins = run.effects(1, "insert");
        assertEquals("新增成功", run.effects(1, "message").get(0).getString("text")); // on the parent list
        assertEquals(2, ins.size());
        JSONObject ann = ins.get(0).getJSONObject("row");
        JSONArray annEntry = ann.getJSONArray("entryentity_po");
        // Ann: March tasks 1 and 2, three history rows come from them -> INSP * 10 = 30
        assertEquals("30", annEntry.getJSONObject(0).getString("poactual"));
        // The second entry row has no poactual key at all, so get returns null rather than an
        // empty value.
        assertNull(annEntry.getJSONObject(1).get("poactual")); // subjective indicator
        assertEquals(100L, ann.getLongValue("dept"));
        JSONObject bob = ins.get(1).getJSONObject("row");
        // Bob still gets an evaluation row; with no inspected tasks his first indicator's actual
        // value is "0".
        assertEquals("0", bob.getJSONArray("entryentity_po").getJSONObject(0).getString("poactual"));
    }

    @Test
    public void scoreEnginesByType() {
        // Linear interpolation with 50 and 100, no third bound and 75 as the value gives 80;
        // compareTo ignores scale, so 80.00 would also pass.
        BigDecimal linear = ScoreComputeFactory.getScoreComputeInstance(ScoreComputeTypeEnum.LINEAR_INTERPOLATION)
                .computeIndicatorScore(1L, new BigDecimal(50), new BigDecimal(100), null, new BigDecimal(75));
        assertEquals(0, linear.compareTo(new BigDecimal(80)));
        // When both bounds are 10 the engine returns null instead of a score.
        assertNull(ScoreComputeFactory.getScoreComputeInstance(ScoreComputeTypeEnum.LINEAR_INTERPOLATION)
                .computeIndicatorScore(1L, BigDecimal.TEN, BigDecimal.TEN, null, BigDecimal.ONE));
        // The ratio engine with 120 and 90 gives 75, which matches 90 / 120 × 100.
        BigDecimal ratio = ScoreComputeFactory.getScoreComputeInstance(ScoreComputeTypeEnum.RATIO)
                .computeIndicatorScore(1L, null, new BigDecimal(120), null, new BigDecimal(90));
        assertEquals(0, ratio.compareTo(new BigDecimal(75)));
    }
}
