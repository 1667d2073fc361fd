/*
 * Holds a record's id and tenantId as a bean extending AbstractAIMetaResult, with plain accessors
 * and a toString that lists both.
 */
package kd.ssc.smartcs.result;

public class RobotResult extends AbstractAIMetaResult{

    private Long id;

    private Long tenantId;

    public Long getId() {
        return id;
    }

    public Long getTenantId() {
        return tenantId;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setTenantId(Long tenantId) {
        this.tenantId = tenantId;
    }

    @Override
    public String toString() {
        // Unset Long fields print as null.
        return "RobotResult{" +
                "id=" + id +
                ", tenentId=" + tenantId +
                '}';
    }
}
