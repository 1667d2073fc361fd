/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.entity.operate;

public class OperationContext {
    private String entityTypeId;
    private String operationKey;

    public OperationContext() {
    }

    public OperationContext(String entityTypeId, String operationKey) {
        this.entityTypeId = entityTypeId;
        this.operationKey = operationKey;
    }

    public String getEntityTypeId() {
        return entityTypeId;
    }

    public void setEntityTypeId(String entityTypeId) {
        this.entityTypeId = entityTypeId;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }
}
