/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.entity.operate.result;

/** One error of an operation. */
public class OperateErrorInfo implements IOperateInfo {
    private String message;
    private Object pkValue;

    public OperateErrorInfo() {
    }

    public OperateErrorInfo(String message, Object pkValue) {
        this.message = message;
        this.pkValue = pkValue;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Object getPkValue() {
        return pkValue;
    }

    public void setPkValue(Object pkValue) {
        this.pkValue = pkValue;
    }

    @Override
    public String toString() {
        return getMessage();
    }
}
