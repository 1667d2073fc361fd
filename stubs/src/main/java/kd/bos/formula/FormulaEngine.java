/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.formula;

import java.util.Map;

import kd.bos.formula.excel.FormulaException;
import stubhost.expr.Expr;

/** Spreadsheet-style formulas ("A > 1 AND B = \"x\"", IF(...), AND(...)) evaluated by stubhost.expr. */
public class FormulaEngine {
    private FormulaEngine() {
    }

    static Expr parse(String formula) {
        try {
            return Expr.parse(formula, true);
        } catch (RuntimeException e) {
            throw new FormulaException("formula syntax error: " + formula, e);
        }
    }

    /** The value of the formula with variables taken from the map (an unknown variable is an error). */
    public static Object execExcelFormula(String formula, Map<String, Object> values) {
        Expr e = parse(formula);
        try {
            return e.eval(Expr.mapScope(values, null));
        } catch (RuntimeException ex) {
            throw new FormulaException("formula evaluation failed: " + formula + ": " + ex.getMessage(), ex);
        }
    }

    /** The distinct variable names in order of appearance. */
    public static String[] extractVariables(String formula) {
        return parse(formula).variables().toArray(new String[0]);
    }
}
