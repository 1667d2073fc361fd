/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.formula.platform.engine;

import java.util.Map;

import stubhost.expr.Expr;

/** Runs a calculation formula over named values with stubhost.expr. */
public class FormulaEngine {
    private FormulaEngine() {
    }

    public static Object runFormula(String formula, Map<String, Object> values) {
        try {
            return Expr.parse(formula, true).eval(Expr.mapScope(values, null));
        } catch (RuntimeException e) {
            throw new RunFormulaException("formula failed: " + formula + ": " + e.getMessage(), e);
        }
    }
}
