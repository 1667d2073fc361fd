/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

/** The results of all validators of one operation (what an operation result's getValidateResult answers). */
public class ValidateResultCollection {
    private final List<ValidateResult> validateErrors = new ArrayList<>();

    public List<ValidateResult> getValidateErrors() {
        return validateErrors;
    }

    public void addValidateError(ValidateResult result) {
        if (result != null && !result.isSuccess()) {
            validateErrors.add(result);
        }
    }

    public int getErrorCount() {
        int n = 0;
        for (ValidateResult r : validateErrors) {
            n += r.getAllErrorInfo().size();
        }
        return n;
    }

    public boolean isSuccess() {
        return getErrorCount() == 0;
    }
}
