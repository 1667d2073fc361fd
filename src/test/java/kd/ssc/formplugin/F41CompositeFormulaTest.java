/*
 * Runs the composite-formula scenario once per test and checks the effects its steps record: step
 * 0 refuses an unknown and a cyclic indicator, then closes with the formula; step 1 saves a new
 * indicator; step 2 accepts an expression using another composite.
 */
package kd.ssc.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import kd.ssc.testing.Scenario;

/** Composite indicator formula: unknown and cyclic indicators are refused; picked rows build the returned formula. */
public class F41CompositeFormulaTest {
    @Test
    public void checksVariablesAndCyclesThenReturnsTheFormula() {
        Scenario run = Scenario.run("F41_composite");
        List<JSONObject> errors = run.effects(0, "message");
        // The first refusal names the unknown indicator IND_Z; the second reports a circular
        // reference.
        assertTrue(errors.get(0).getString("text").contains("IND_Z"));
        assertTrue(errors.get(1).getString("text").contains("循环引用"));
        JSONObject returned = run.effects(0, "close").get(0).getJSONObject("returnData");
        // The returned formula and idParam are JSON strings inside returnData, so each is parsed
        // again; idParam maps an indicator number to its id.
        JSONObject formula = JSON.parseObject(returned.getString("formula"));
        assertEquals("IND_A/IND_B", formula.getString("expression"));
        assertEquals("Tasks done/Tasks received", formula.getString("exprTran"));
        assertEquals("1202", JSON.parseObject(returned.getString("idParam")).getString("IND_B"));
        // a new composite indicator takes the editor's formula and saves under the user's centre
        JSONObject saved = run.effects(1, "insert").get(0).getJSONObject("row");
        assertEquals("Tasks done", saved.getString("calformula"));
        assertEquals(100, saved.getIntValue("createorg"));
    }

    @Test
    public void aLoopAmongOtherCompositesIsNoCycleOfTheEditedOne() {
        Scenario run = Scenario.run("F41_composite");
        // An empty message list shows that a loop among other composites is not reported as a
        // cycle of the edited one.
        assertTrue(run.effects(2, "message").isEmpty());
        JSONObject returned = run.effects(2, "close").get(0).getJSONObject("returnData");
        assertEquals("C_X + IND_A", JSON.parseObject(returned.getString("formula")).getString("expression"));
    }
}
