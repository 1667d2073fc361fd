/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.formula.excel;

/** A formula that cannot be parsed or evaluated. */
public class FormulaException extends kd.bos.formula.platform.engine.FormulaException {
    private static final long serialVersionUID = 1L;

    public FormulaException(String message, Throwable cause) {
        super(message, cause);
    }
}
