/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.IOperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;

/** What an operation did: the ids it succeeded on, its errors and validation results. */
public class OperationResult implements IOperationResult {
    private boolean success = true;
    private String message;
    private int billCount;
    private List<Object> successPkIds = new ArrayList<>();
    private final List<OperateErrorInfo> errors = new ArrayList<>();
    private ValidateResultCollection validateResult = new ValidateResultCollection();

    @Override
    public boolean isSuccess() {
        return success && errors.isEmpty() && validateResult.isSuccess();
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getBillCount() {
        return billCount;
    }

    public void setBillCount(int billCount) {
        this.billCount = billCount;
    }

    @Override
    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public void setSuccessPkIds(List<Object> successPkIds) {
        this.successPkIds = successPkIds;
    }

    public void addErrorInfo(OperateErrorInfo info) {
        errors.add(info);
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        List<OperateErrorInfo> all = new ArrayList<>(errors);
        for (ValidateResult r : validateResult.getValidateErrors()) {
            all.addAll(r.getAllErrorInfo());
        }
        return all;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return new ArrayList<IOperateInfo>(getAllErrorInfo());
    }

    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }

    public void setValidateResult(ValidateResultCollection validateResult) {
        this.validateResult = validateResult;
    }

    @Override
    public String toString() {
        return "OperationResult{success=" + isSuccess() + ", successPkIds=" + successPkIds + ", errors=" + getAllErrorInfo()
                + (message == null ? "" : ", message=" + message) + "}";
    }
}
