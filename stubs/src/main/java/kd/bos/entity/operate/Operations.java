/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.entity.operate;

import java.util.List;
import java.util.Map;

/** The operations of an entity, as EntityMetadataCache.getDataEntityOperate lists them. */
public class Operations {
    private final List<Map<String, Object>> operations;

    public Operations(List<Map<String, Object>> operations) {
        this.operations = operations;
    }

    public List<Map<String, Object>> getOperations() {
        return operations;
    }

    private String keyOfType(String type) {
        for (Map<String, Object> m : operations) {
            if (type.equalsIgnoreCase(String.valueOf(m.get("type")))) {
                return String.valueOf(m.get("key"));
            }
        }
        return null;
    }

    public String getSave() {
        return keyOfType("save");
    }

    public String getSubmit() {
        return keyOfType("submit");
    }

    public String getAudit() {
        return keyOfType("audit");
    }

    public String getDelete() {
        return keyOfType("delete");
    }
}
