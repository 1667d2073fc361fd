/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.metadata.dao;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.query.QFilter;
import stubhost.Effects;
import stubhost.Store;

/**
 * The metadata repository: form and entity metadata by id, as the designer saved them (or a
 * scenario registered them), plus the numbers of stored bos_formmeta rows (id, number).
 */
public final class MetadataDao {
    private static final Map<String, FormMetadata> FORMS = new LinkedHashMap<>();
    private static final Map<String, EntityMetadata> ENTITIES = new LinkedHashMap<>();

    private MetadataDao() {
    }

    public static synchronized void register(FormMetadata form) {
        FORMS.put(form.getId(), form);
        if (form.getEntityMetadata() != null) {
            ENTITIES.put(form.getEntityMetadata().getId(), form.getEntityMetadata());
        }
    }

    public static synchronized void register(EntityMetadata entity) {
        ENTITIES.put(entity.getId(), entity);
    }

    public static synchronized List<FormMetadata> forms() {
        return new java.util.ArrayList<>(FORMS.values());
    }

    /** The metadata with this id; an error when there is none. */
    public static synchronized Object readRuntimeMeta(String id, MetaCategory category) {
        Object meta = category == MetaCategory.Entity ? ENTITIES.get(id) : FORMS.get(id);
        if (meta == null) {
            DynamicObject row = id == null ? null : Store.find("bos_formmeta", id);
            if (row != null) {
                // a form nobody registered, known by its stored row: a fresh copy per read, as the
                // runtime metadata is read anew (callers change what they get)
                return category == MetaCategory.Entity ? entityFromRow(row) : formFromRow(row);
            }
            throw new IllegalStateException("no " + category + " metadata with id " + id);
        }
        return meta;
    }

    /** The form metadata of a stored bos_formmeta row (id, number, name, modeltype): no items; its entity has the same id. */
    private static FormMetadata formFromRow(DynamicObject row) {
        FormMetadata f = new FormMetadata();
        String id = String.valueOf(row.getPkValue());
        f.setId(id);
        f.setKey(row.getString("number"));
        f.setName(nameOf(row));
        f.setModelType(row.getString("modeltype"));
        f.setEntityId(id);
        return f;
    }

    /** The entity metadata of a stored bos_formmeta row: its root is a bill entity for a bill form model, else a main entity. */
    private static EntityMetadata entityFromRow(DynamicObject row) {
        EntityMetadata e = new EntityMetadata();
        String id = String.valueOf(row.getPkValue());
        e.setId(id);
        e.setKey(row.getString("number"));
        e.setName(nameOf(row));
        e.setModelType(row.getString("modeltype"));
        kd.bos.metadata.entity.MainEntity root = "BillFormModel".equals(row.getString("modeltype"))
                ? new kd.bos.metadata.entity.BillEntity() : new kd.bos.metadata.entity.MainEntity();
        root.setId(id);
        root.setKey(row.getString("number"));
        root.setName(nameOf(row));
        e.getItems().add(root);
        return e;
    }

    private static kd.bos.dataentity.entity.LocaleString nameOf(DynamicObject row) {
        Object n = row.get("name");
        return n == null ? null : new kd.bos.dataentity.entity.LocaleString(String.valueOf(n));
    }

    public static synchronized String getIdByNumber(String number, MetaCategory category) {
        if (category == MetaCategory.Entity) {
            for (EntityMetadata e : ENTITIES.values()) {
                if (number != null && number.equals(e.getKey())) {
                    return e.getId();
                }
            }
        } else {
            for (FormMetadata f : FORMS.values()) {
                if (number != null && number.equals(f.getKey())) {
                    return f.getId();
                }
            }
        }
        DynamicObject row = storedByNumber(number);
        return row == null ? null : String.valueOf(row.getPkValue());
    }

    public static synchronized String getNumberById(String id) {
        FormMetadata f = FORMS.get(id);
        if (f != null) {
            return f.getKey();
        }
        EntityMetadata e = ENTITIES.get(id);
        if (e != null) {
            return e.getKey();
        }
        DynamicObject row = Store.find("bos_formmeta", id);
        return row == null ? null : row.getString("number");
    }

    public static String getEntityNumberById(String id) {
        return getNumberById(id);
    }

    /** True when metadata with this number exists. */
    public static synchronized boolean checkNumber(String number) {
        return number != null && getIdByNumber(number, MetaCategory.Form) != null;
    }

    public static synchronized Map<String, Object> delFormMetadata(String formId) {
        FormMetadata f = FORMS.remove(formId);
        if (f != null && f.getEntityId() != null) {
            ENTITIES.remove(f.getEntityId());
        }
        boolean stored = Store.find("bos_formmeta", formId) != null && Store.delete("bos_formmeta", formId);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("success", f != null || stored);
        Effects.record("metadata", "action", "delete", "id", formId, "found", f != null || stored);
        return result;
    }

    public static void deployMetadata(String content, String bizUnitId, String appId) {
        Effects.record("metadata", "action", "deploy", "bizunit", bizUnitId, "app", appId, "length",
                content == null ? 0 : content.length());
    }

    public static void clearSubRuntimeMeta(List<String> formIds) {
        Effects.record("metadata", "action", "clearRuntime", "ids", formIds);
    }

    public static void rebuildRuntimeMetaById(String formId) {
        Effects.record("metadata", "action", "rebuildRuntime", "id", formId);
    }

    private static DynamicObject storedByNumber(String number) {
        if (number == null) {
            return null;
        }
        for (DynamicObject row : Store.rows("bos_formmeta")) {
            if (number.equals(row.getString("number"))) {
                return row;
            }
        }
        return null;
    }
}
