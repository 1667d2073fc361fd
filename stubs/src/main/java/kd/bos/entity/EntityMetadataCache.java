/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * One entity type per entity name. Its kind is chosen when first asked for: the modeltype of the
 * entity's bos_formmeta row (BillFormModel, BaseFormModel), else from the fields of its first rows
 * (billno: bill, number: basedata), else a plain main entity. Operations of an entity are the rows of
 * bos_entity_operate (entity, key, type, name) naming it, else the standard ones.
 */
public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();
    private static final String[] STANDARD_OPERATIONS = {"save", "submit", "unsubmit", "audit", "unaudit", "delete",
        "enable", "disable", "new", "modify", "view", "refresh"};

    public static MainEntityType getDataEntityType(String entityName) {
        return typeFor(entityName, null);
    }

    /** The type of the entity; when made now, fieldNames (of a row about to be stored) decide its kind. */
    public static synchronized MainEntityType typeFor(String entityName, Collection<String> fieldNames) {
        if (entityName == null) {
            throw new IllegalArgumentException("entity name is null");
        }
        MainEntityType t = TYPES.get(entityName);
        if (t != null) {
            return t;
        }
        String modelType = null;
        if (!"bos_formmeta".equals(entityName)) {
            for (DynamicObject r : stubhost.Store.rows("bos_formmeta")) {
                if (entityName.equals(r.getString("number"))) {
                    modelType = r.getString("modeltype");
                }
            }
        }
        Collection<String> fields = fieldNames;
        if (fields == null) {
            List<DynamicObject> rows = stubhost.Store.rows(entityName);
            fields = rows.isEmpty() ? Collections.<String>emptySet() : rows.get(0).values().keySet();
        }
        if ("BillFormModel".equalsIgnoreCase(modelType) || modelType == null && fields.contains("billno")) {
            t = new BillEntityType(entityName);
        } else if ("BaseFormModel".equalsIgnoreCase(modelType) || modelType == null && fields.contains("number")) {
            t = new BasedataEntityType(entityName);
        } else {
            t = new MainEntityType(entityName);
        }
        t.getPrimaryKey();
        TYPES.put(entityName, t);
        return t;
    }

    public static void clear() {
        TYPES.clear();
    }

    public static List<Map<String, Object>> getDataEntityOperate(String entityName) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (DynamicObject r : stubhost.Store.rows("bos_entity_operate")) {
            if (entityName != null && entityName.equals(r.getString("entity"))) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("key", r.getString("key"));
                m.put("type", r.getString("type").isEmpty() ? r.getString("key") : r.getString("type"));
                m.put("name", r.getString("name"));
                out.add(m);
            }
        }
        if (out.isEmpty()) {
            for (String op : STANDARD_OPERATIONS) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("key", op);
                m.put("type", op);
                m.put("name", op);
                out.add(m);
            }
        }
        return out;
    }

    public static kd.bos.entity.operate.Operations getDataEntityOperations(String entityName) {
        return new kd.bos.entity.operate.Operations(getDataEntityOperate(entityName));
    }

    /** The operation with this key, else the first of this type. */
    public static Map<String, Object> getDataEntityOperate(String entityName, String operateKey) {
        List<Map<String, Object>> ops = getDataEntityOperate(entityName);
        for (Map<String, Object> m : ops) {
            if (operateKey != null && operateKey.equals(m.get("key"))) {
                return m;
            }
        }
        for (Map<String, Object> m : ops) {
            if (operateKey != null && operateKey.equalsIgnoreCase(String.valueOf(m.get("type")))) {
                return m;
            }
        }
        throw new IllegalArgumentException("entity " + entityName + " has no operation " + operateKey);
    }
}
