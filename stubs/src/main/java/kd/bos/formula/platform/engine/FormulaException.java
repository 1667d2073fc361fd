/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.formula.platform.engine;

public class FormulaException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public FormulaException(String message) {
        super(message);
    }

    public FormulaException(String message, Throwable cause) {
        super(message, cause);
    }
}
