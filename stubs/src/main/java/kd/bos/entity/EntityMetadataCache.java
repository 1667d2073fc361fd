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
 * the entity's metadata (stubhost.Metadata) and of bos_entity_operate (entity, key, type, name) naming it;
 * with no such rows, the standard ones too. The metadata also declares the entity's fields.
 */
public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();
    private static final String[] STANDARD_OPERATIONS = {"save", "submit", "unsubmit", "audit", "unaudit", "delete",
        "enable", "disable", "new", "modify", "view", "refresh"};

    /**
     * Any entity name gets a type in this stub, built on first request from stored rows and the
     * scenario's metadata; the platform builds an entity's type from its published metadata
     * instead.
     */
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
        declare(entityName, t);
        return t;
    }

    /** The properties the entity's metadata (stubhost.Metadata) declares: references, entries, kinds. */
    private static void declare(String entityName, MainEntityType t) {
        Map<String, List<String>> entries = stubhost.Metadata.entries(entityName);
        Map<String, kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType> owners = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> e : entries.entrySet()) {
            String entry = e.getKey();
            int dot = entry.indexOf('.');
            kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType owner = dot > 0 ? owners.get(entry.substring(0, dot)) : t;
            entry = entry.substring(dot + 1);
            if (owner == null) {
                owner = t.entryType(e.getKey().substring(0, dot));
            }
            kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType rowType = owner.entryType(entry);
            owners.put(entry, rowType);
            for (String f : e.getValue() == null ? Collections.<String>emptyList() : e.getValue()) {
                declareField(entityName, rowType, f);
            }
        }
        for (String f : stubhost.Metadata.map(entityName, "refs").keySet()) {
            declareField(entityName, t, f);
        }
        for (String f : stubhost.Metadata.map(entityName, "types").keySet()) {
            declareField(entityName, t, f);
        }
        for (String f : stubhost.Metadata.map(entityName, "combos").keySet()) {
            declareField(entityName, t, f);
        }
    }

    private static void declareField(String entityName, kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type, String field) {
        if (type.getProperty(field) != null && !(type.getProperty(field).getClass() == kd.bos.dataentity.metadata.dynamicobject.DynamicProperty.class)) {
            return;
        }
        Object ref = stubhost.Metadata.map(entityName, "refs").get(field);
        if (ref != null) {
            String name = String.valueOf(ref);
            if (name.endsWith("[]")) {
                kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType rowType =
                    new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType(field);
                kd.bos.entity.property.MulBasedataProp mp = new kd.bos.entity.property.MulBasedataProp(field, rowType);
                mp.setBaseEntityId(name.substring(0, name.length() - 2));
                type.registerCollectionProperty(mp);
            } else {
                type.addProperty(kd.bos.entity.property.BasedataProp.of(field, getDataEntityType(name)));
            }
            return;
        }
        String kind = stubhost.Metadata.typeOf(entityName, field);
        if (kind == null) {
            return;
        }
        switch (kind) {
            case "decimal":
                type.addProperty(new kd.bos.entity.property.DecimalProp(field));
                break;
            case "integer":
                type.addProperty(new kd.bos.entity.property.IntegerProp(field));
                break;
            case "long":
                type.addProperty(new kd.bos.entity.property.LongProp(field));
                break;
            case "boolean":
                type.addProperty(new kd.bos.entity.property.BooleanProp(field));
                break;
            case "date":
                type.addProperty(new kd.bos.entity.property.DateTimeProp(field));
                break;
            case "mltext":
                type.addProperty(new kd.bos.entity.property.MuliLangTextProp(field));
                break;
            case "combo":
                kd.bos.entity.property.ComboProp combo = new kd.bos.entity.property.ComboProp(field);
                Object items = stubhost.Metadata.map(entityName, "combos").get(field);
                if (items instanceof List) {
                    for (Object v : (List<?>) items) {
                        combo.getComboItems().add(new ValueMapItem("", String.valueOf(v), new kd.bos.dataentity.entity.LocaleString(String.valueOf(v))));
                    }
                }
                type.addProperty(combo);
                break;
            default:
                type.addProperty(new kd.bos.entity.property.TextProp(field));
        }
    }

    public static void clear() {
        TYPES.clear();
    }

    public static List<Map<String, Object>> getDataEntityOperate(String entityName) {
        List<Map<String, Object>> out = stubhost.Metadata.operations(entityName);
        int own = out.size();
        for (DynamicObject r : stubhost.Store.rows("bos_entity_operate")) {
            if (entityName != null && entityName.equals(r.getString("entity"))) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("key", r.getString("key"));
                m.put("type", r.getString("type").isEmpty() ? r.getString("key") : r.getString("type"));
                m.put("name", r.getString("name"));
                out.add(m);
            }
        }
        if (out.size() == own) {
            // no stored operation rows: the standard operations, beside the form's own that its metadata names
            for (String op : STANDARD_OPERATIONS) {
                if (getKeyed(out, op) != null) {
                    continue;
                }
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("key", op);
                m.put("type", op);
                m.put("name", op);
                out.add(m);
            }
        }
        return out;
    }

    private static Map<String, Object> getKeyed(List<Map<String, Object>> ops, String key) {
        for (Map<String, Object> m : ops) {
            if (key.equals(m.get("key"))) {
                return m;
            }
        }
        return null;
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
