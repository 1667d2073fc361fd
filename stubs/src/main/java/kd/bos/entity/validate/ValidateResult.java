/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;

/** The errors one validator found. */
public class ValidateResult {
    private final List<OperateErrorInfo> errors = new ArrayList<>();
    private String validatorKey;

    public void addErrorInfo(ValidationErrorInfo info) {
        errors.add(info);
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        return errors;
    }

    public boolean isSuccess() {
        return errors.isEmpty();
    }

    public String getValidatorKey() {
        return validatorKey;
    }

    public void setValidatorKey(String validatorKey) {
        this.validatorKey = validatorKey;
    }
}
