/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.formula.platform.engine;

public class RunFormulaException extends FormulaException {
    private static final long serialVersionUID = 1L;

    public RunFormulaException(String message, Throwable cause) {
        super(message, cause);
    }
}
