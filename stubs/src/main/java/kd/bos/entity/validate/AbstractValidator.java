/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.entity.validate;

import kd.bos.entity.ExtendedDataEntity;

/** A check an operation runs on its data entities before it changes anything; errors go to the result. */
public abstract class AbstractValidator {
    protected ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    protected String operateKey;
    protected String entityKey;
    private ValidateResult validateResult = new ValidateResult();

    public abstract void validate();

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities == null ? new ExtendedDataEntity[0] : dataEntities;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public ValidateResult getValidateResult() {
        return validateResult;
    }

    public void addMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
        Object pk = null;
        int index = 0;
        for (int i = 0; i < dataEntities.length; i++) {
            if (dataEntities[i] == dataEntity) {
                index = i;
            }
        }
        if (dataEntity != null && dataEntity.getDataEntity() != null) {
            pk = dataEntity.getDataEntity().getPkValue();
        }
        validateResult.addErrorInfo(new ValidationErrorInfo(entityKey, pk, index, 0, getClass().getSimpleName(),
                "", message, level));
    }

    public void addMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Error);
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Error);
    }

    public void addWarningMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Warning);
    }
}
