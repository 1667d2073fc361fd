/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.entity.formula;

import java.util.LinkedHashSet;
import java.util.Set;

import stubhost.expr.Expr;

/** A parsed expression; getVars() answers the variable names it reads. */
public class BOSExpression {
    private final String expression;
    private final Set<String> vars;

    public BOSExpression(String expression) {
        this.expression = expression;
        this.vars = expression == null || expression.trim().isEmpty() ? new LinkedHashSet<>()
                : new LinkedHashSet<>(Expr.parse(expression, true).variables());
    }

    public String getExpression() {
        return expression;
    }

    /** A fresh, modifiable set. */
    public Set<String> getVars() {
        return new LinkedHashSet<>(vars);
    }
}
