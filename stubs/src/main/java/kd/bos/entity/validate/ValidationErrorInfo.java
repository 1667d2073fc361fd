/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.entity.validate;

import kd.bos.entity.operate.result.OperateErrorInfo;

/** One error a validator found on one data entity. */
public class ValidationErrorInfo extends OperateErrorInfo {
    private final String entityKey;
    private final Object pkValue;
    private final int dataEntityIndex;
    private final int rowIndex;
    private final String errorCode;
    private final String title;
    private final String message;
    private final ErrorLevel level;

    public ValidationErrorInfo(String entityKey, Object pkValue, int dataEntityIndex, int rowIndex, String errorCode,
            String title, String message, ErrorLevel level) {
        this.entityKey = entityKey;
        this.pkValue = pkValue;
        this.dataEntityIndex = dataEntityIndex;
        this.rowIndex = rowIndex;
        this.errorCode = errorCode;
        this.title = title;
        this.message = message;
        this.level = level;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public Object getPkValue() {
        return pkValue;
    }

    public int getDataEntityIndex() {
        return dataEntityIndex;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public ErrorLevel getLevel() {
        return level;
    }

    @Override
    public String toString() {
        return level + ":" + message;
    }
}
