/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.plugin.IFormPlugin;
import stubhost.Effects;

/**
 * Map-backed data model of a form: one data entity typed by the form id holds the header values and
 * the entry rows (DynamicObjectCollections). Which field belongs to which entry is declared per
 * scenario (entries: entryKey -> field names; "entry.subentry" declares a sub entry). setValue records
 * a "model" effect and, outside beginInit/endInit, fires propertyChanged to the view's plugins.
 */
public class AbstractFormDataModel implements IDataModel {
    private final String entityId;
    private DynamicObject dataEntity;
    private final Map<String, String> fieldEntry = new LinkedHashMap<>();
    private final Map<String, String> subEntryParent = new LinkedHashMap<>();
    private final Map<String, Integer> currentRows = new LinkedHashMap<>();
    private final Map<String, String> refs = new LinkedHashMap<>();
    private final Map<String, Object> defaults = new LinkedHashMap<>();
    private final java.util.Set<String> comboFields = new java.util.HashSet<>();
    private final java.util.Set<String> multiRefs = new java.util.HashSet<>();
    private final Map<String, String> fieldTypes = new LinkedHashMap<>();
    private List<IFormPlugin> plugins = Collections.emptyList();
    private int initDepth;
    private boolean dataLoaded;
    private boolean dataChanged;
    private final java.util.Set<String> changedFields = new java.util.LinkedHashSet<>();

    public AbstractFormDataModel(String entityId, Map<String, List<String>> entries) {
        this.entityId = entityId;
        if (entries != null) {
            for (Map.Entry<String, List<String>> e : entries.entrySet()) {
                String entry = e.getKey();
                int dot = entry.indexOf('.');
                if (dot > 0) {
                    subEntryParent.put(entry.substring(dot + 1), entry.substring(0, dot));
                    entry = entry.substring(dot + 1);
                }
                fieldEntry.put(entry, null);
                if (e.getValue() != null) {
                    for (String f : e.getValue()) {
                        fieldEntry.put(f, entry);
                    }
                }
            }
        }
        this.dataEntity = new DynamicObject(EntityMetadataCache.getDataEntityType(entityId));
        declareEntryProperties();
    }

    /**
     * The kind of a field's values (the host takes it from the field's property): "decimal",
     * "integer", "long", "text" or "boolean"; values set on the field are converted to it.
     */
    public void declareType(String field, String kind) {
        fieldTypes.put(field, kind == null ? null : kind.toLowerCase(java.util.Locale.ROOT));
        if ("combo".equals(fieldTypes.get(field))) {
            declareCombo(field);
        }
    }

    private Object typed(String key, Object value) {
        String kind = fieldTypes.get(key);
        if (kind == null || value == null || value instanceof DynamicObject) {
            return value;
        }
        String text = String.valueOf(value).trim();
        switch (kind) {
            case "decimal":
                return value instanceof java.math.BigDecimal ? value : text.isEmpty() ? java.math.BigDecimal.ZERO : new java.math.BigDecimal(text);
            case "integer":
                return value instanceof Number ? Integer.valueOf(((Number) value).intValue()) : Integer.valueOf(text.isEmpty() ? "0" : text);
            case "long":
                return value instanceof Number ? Long.valueOf(((Number) value).longValue()) : Long.valueOf(text.isEmpty() ? "0" : text);
            case "text":
                return String.valueOf(value);
            case "boolean":
                return value instanceof Boolean ? value : Boolean.valueOf("1".equals(text) || "true".equalsIgnoreCase(text));
            case "date":
                return value instanceof java.util.Date || text.isEmpty() ? value : stubhost.expr.Values.toDate(text);
            case "mltext":
                return value instanceof kd.bos.dataentity.entity.ILocaleString ? value : new kd.bos.dataentity.entity.OrmLocaleValue(text);
            default:
                return value;
        }
    }

    /** A combo field (its control is a combo box): its values are kept as text, as the host does. */
    public void declareCombo(String field) {
        comboFields.add(field);
    }

    /** The form's default values (the host takes them from the form's metadata) for new data. */
    public void setDefaults(Map<String, Object> values) {
        defaults.clear();
        if (values != null) {
            defaults.putAll(values);
        }
    }

    /** The fields declared for an entry become properties of that entry's row type. */
    private void declareEntryProperties() {
        for (Map.Entry<String, String> e : new ArrayList<>(fieldEntry.entrySet())) {
            if (e.getValue() == null || subEntryParent.containsKey(e.getValue())) {
                continue;
            }
            DynamicObjectType type = entryCollection(e.getValue()).getDynamicObjectType();
            if (type != null && type.getProperty(e.getKey()) == null) {
                type.addProperty(new DynamicProperty(e.getKey(), Object.class));
            }
        }
    }

    /** The plugins that hear propertyChanged, afterAddRow, afterDeleteRow (the view's plugin list). */
    public void setPlugins(List<IFormPlugin> plugins) {
        this.plugins = plugins == null ? Collections.<IFormPlugin>emptyList() : plugins;
    }

    public String getEntityId() {
        return entityId;
    }

    /** The entry a field was declared in, or null for a header field. */
    public String getEntryOf(String field) {
        return fieldEntry.get(field);
    }

    /** The declared entries (and sub entries). */
    public List<String> getEntries() {
        List<String> out = new ArrayList<>();
        for (Map.Entry<String, String> e : fieldEntry.entrySet()) {
            if (e.getValue() == null) {
                out.add(e.getKey());
            }
        }
        return out;
    }

    public boolean isEntry(String key) {
        return fieldEntry.containsKey(key) && fieldEntry.get(key) == null || subEntryParent.containsKey(key);
    }

    private boolean firing() {
        return initDepth == 0;
    }

    // ---- values ----

    @Override
    public Object getValue(String key) {
        if (isEntry(key)) {
            return getEntryEntity(key);
        }
        String entry = fieldEntry.get(key);
        if (entry != null) {
            DynamicObject row = currentRow(entry);
            return row == null ? null : unset(key, row.get(key));
        }
        return unset(key, dataEntity.get(key));
    }

    /** An unset field of a declared number or boolean kind answers its zero value, as the host's does. */
    private Object unset(String key, Object value) {
        if (value != null) {
            return value;
        }
        String kind = fieldTypes.get(key);
        if ("decimal".equals(kind)) {
            return java.math.BigDecimal.ZERO;
        } else if ("integer".equals(kind)) {
            return Integer.valueOf(0);
        } else if ("long".equals(kind)) {
            return Long.valueOf(0L);
        } else if ("boolean".equals(kind)) {
            return Boolean.FALSE;
        } else if ("text".equals(kind) || comboFields.contains(key) || kind == null && propertyOf(key) instanceof kd.bos.entity.property.TextProp) {
            return "";
        } else if (multiRefs.contains(key) || kind == null && propertyOf(key) instanceof kd.bos.entity.property.MulBasedataProp) {
            return multiReference(key, null, new ArrayList<>());
        }
        return null;
    }

    /**
     * The entry of a field used with a row index but not declared: the only entry in use, else the
     * entry whose rows already hold the field; remembered once found. Null: a header field.
     */
    private String entryForRow(String key, int row) {
        String entry = fieldEntry.get(key);
        if (entry != null || row < 0 || fieldEntry.containsKey(key) && fieldEntry.get(key) == null) {
            return entry;
        }
        if (dataEntity.containsProperty(key)) {
            return null;
        }
        List<String> entries = getEntries();
        if (entries.size() == 1) {
            entry = entries.get(0);
        } else {
            for (String e : entries) {
                DynamicObject r = rowOf(e, row);
                if (r != null && r.containsProperty(key)) {
                    entry = e;
                }
            }
        }
        if (entry != null) {
            fieldEntry.put(key, entry);
        }
        return entry;
    }

    /** Marks a key used as an entry (by an entry operation) when it was not declared. */
    private void noteEntry(String entryKey) {
        if (entryKey != null && !fieldEntry.containsKey(entryKey) && !subEntryParent.containsKey(entryKey)) {
            fieldEntry.put(entryKey, null);
        }
    }

    @Override
    public Object getValue(String key, int row) {
        int dot = key.indexOf('.');
        if (dot > 0 && isEntry(key.substring(0, dot))) {
            DynamicObject r = rowOf(key.substring(0, dot), row);
            return r == null ? null : r.get(key.substring(dot + 1));
        }
        String entry = entryForRow(key, row);
        if (entry == null || row < 0) {
            return getValue(key);
        }
        DynamicObject r = rowOf(entry, row);
        return r == null ? null : unset(key, r.get(key));
    }

    @Override
    public Object getValue(String key, int row, int parentRow) {
        String entry = fieldEntry.get(key);
        if (entry == null) {
            return getValue(key);
        }
        DynamicObject r = subRowOf(entry, row, parentRow);
        return r == null ? null : unset(key, r.get(key));
    }

    @Override
    public void setValue(String key, Object value) {
        String entry = fieldEntry.get(key);
        setValue(key, value, entry == null ? -1 : getEntryCurrentRowIndex(entry));
    }

    @Override
    public void setValue(String key, Object value, int row) {
        int dot = key.indexOf('.');
        if (dot > 0 && isEntry(key.substring(0, dot))) {
            // "entry.field": the field of that entry's row (e.g. "subentryentity.id")
            String entryKey = key.substring(0, dot);
            DynamicObject r = rowOf(entryKey, row);
            if (r == null) {
                throw new IndexOutOfBoundsException("entry " + entryKey + " has no row " + row);
            }
            String field = key.substring(dot + 1);
            Object v = "id".equals(field) && value instanceof String && ((String) value).matches("\\d+")
                ? Long.valueOf((String) value) : value;
            change(field, r, v, row, -1);
            return;
        }
        String entry = entryForRow(key, row);
        if (entry != null && row < 0) {
            row = getEntryCurrentRowIndex(entry); // a row below 0: the entry's current row, as getValue reads it
        }
        DynamicObject target = entry == null ? dataEntity : rowOf(entry, row);
        if (target == null) {
            throw new IndexOutOfBoundsException("entry " + entry + " has no row " + row);
        }
        change(key, target, value, entry == null ? -1 : row, -1);
    }

    @Override
    public void setValue(String key, Object value, int row, int parentRow) {
        String entry = fieldEntry.get(key);
        DynamicObject target = entry == null ? dataEntity : subRowOf(entry, row, parentRow);
        if (target == null) {
            throw new IndexOutOfBoundsException("entry " + entry + " has no row " + row + "/" + parentRow);
        }
        change(key, target, value, entry == null ? -1 : row, parentRow);
    }

    private void change(String key, DynamicObject target, Object value, int row, int parentRow) {
        Object old = target.get(key);
        Object v = comboFields.contains(key) && value != null && !(value instanceof String) ? String.valueOf(value)
            : typed(key, reference(key, old, value));
        target.set(key, v);
        dataChanged = true;
        changedFields.add(key);
        Map<String, Object> effect = new LinkedHashMap<>();
        effect.put("form", entityId);
        effect.put("field", key);
        if (row >= 0) {
            effect.put("row", row);
        }
        if (parentRow >= 0) {
            effect.put("parentRow", parentRow);
        }
        effect.put("value", shown(v));
        Effects.record("model", effect);
        if (firing() && !same(unset(key, old), v)) {
            PropertyChangedArgs args = new PropertyChangedArgs(this, propertyOf(key),
                new ChangeData[] {new ChangeData(row, parentRow, target, old, v)});
            for (IFormPlugin p : new ArrayList<>(plugins)) {
                p.propertyChanged(args);
            }
        }
    }

    /** Declares a field as a reference to rows of an entity (ids set on it become those rows). */
    public void declareRef(String field, String entityName) {
        if (entityName != null && entityName.endsWith("[]")) {
            // "entity[]": a multi-basedata field (a collection of rows holding fbasedataid)
            multiRefs.add(field);
            entityName = entityName.substring(0, entityName.length() - 2);
        }
        refs.put(field, entityName);
    }

    /** The entity a field refers to: declared, else from its property, else from the row it holds. */
    public String refEntityOf(String key, Object current) {
        String entity = refs.get(key);
        if (entity == null) {
            IDataEntityProperty p = propertyOf(key);
            if (p instanceof kd.bos.entity.property.BasedataProp) {
                entity = ((kd.bos.entity.property.BasedataProp) p).getBaseEntityId();
            }
        }
        if (entity == null && current instanceof DynamicObject && ((DynamicObject) current).getDataEntityType() != null) {
            entity = ((DynamicObject) current).getDataEntityType().getName();
        }
        return entity;
    }

    /** A reference field given an id (or {"id": ...}) holds the stored row with that id, or null. */
    private Object reference(String key, Object current, Object value) {
        if (value == null && (multiRefs.contains(key) || current instanceof DynamicObjectCollection)) {
            return multiReference(key, current, new ArrayList<>()); // cleared: an empty collection
        }
        if (value == null || value instanceof DynamicObject || value instanceof DynamicObjectCollection) {
            return value;
        }
        if ((value instanceof Object[] || value instanceof java.util.Collection)
                && (refs.containsKey(key) || current instanceof DynamicObjectCollection)) {
            return multiReference(key, current, value);
        }
        Object id = value instanceof Map ? ((Map<?, ?>) value).get("id") : value;
        if (value instanceof Map && id == null && ((Map<?, ?>) value).get("number") != null && refEntityOf(key, current) != null) {
            // {"number": ...}: the stored row with that number (a default the form's metadata names so)
            for (DynamicObject r : stubhost.Store.rows(refEntityOf(key, current))) {
                if (String.valueOf(((Map<?, ?>) value).get("number")).equals(r.getString("number"))) {
                    return r;
                }
            }
            return null;
        }
        if (!(id instanceof Number || id instanceof String) || (value instanceof String && !(current instanceof DynamicObject)
                && !refs.containsKey(key) && !(propertyOf(key) instanceof kd.bos.entity.property.BasedataProp))) {
            return value;
        }
        String entity = refEntityOf(key, current);
        if (entity == null) {
            return value;
        }
        if (id instanceof String && ((String) id).isEmpty()) {
            return null;
        }
        return stubhost.Store.find(entity, id);
    }

    /**
     * A multi-basedata field given pks (array or list): the host's collection of rows, each holding
     * the referenced stored row as fbasedataid and its pk as fbasedataid_id.
     */
    private Object multiReference(String key, Object current, Object value) {
        String entity = refs.get(key);
        DynamicObjectType rowType;
        if (current instanceof DynamicObjectCollection && ((DynamicObjectCollection) current).getDynamicObjectType() != null) {
            rowType = ((DynamicObjectCollection) current).getDynamicObjectType();
        } else {
            rowType = new DynamicObjectType(key);
        }
        if (entity == null && current instanceof DynamicObjectCollection) {
            for (DynamicObject r : (DynamicObjectCollection) current) {
                Object b = r.get("fbasedataid");
                if (b instanceof DynamicObject && ((DynamicObject) b).getDataEntityType() != null) {
                    entity = ((DynamicObject) b).getDataEntityType().getName();
                    break;
                }
            }
        }
        java.util.Collection<?> pks = value instanceof Object[] ? java.util.Arrays.asList((Object[]) value) : (java.util.Collection<?>) value;
        DynamicObjectCollection out = new DynamicObjectCollection(rowType, dataEntity);
        for (Object pk : pks) {
            Object id = pk instanceof DynamicObject ? ((DynamicObject) pk).getPkValue() : pk instanceof Map ? ((Map<?, ?>) pk).get("id") : pk;
            DynamicObject ref = pk instanceof DynamicObject ? (DynamicObject) pk : entity == null ? null : stubhost.Store.find(entity, id);
            DynamicObject row = new DynamicObject(rowType);
            row.set("fbasedataid", ref);
            row.set("fbasedataid_id", ref == null ? id : ref.getPkValue());
            out.add(row);
        }
        return out;
    }

    /** How a value shows in a model effect: a row by its pk, a multi-basedata collection by its pks. */
    private static Object shown(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof DynamicObjectCollection) {
            List<Object> pks = new ArrayList<>();
            for (DynamicObject r : (DynamicObjectCollection) v) {
                pks.add(r.containsProperty("fbasedataid_id") || r.containsProperty("fbasedataid") ? r.get("fbasedataid_id") : r.getPkValue());
            }
            return pks;
        }
        return v;
    }

    private static boolean same(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    /** The property of a field (made on first use for fields the type does not know yet). */
    public IDataEntityProperty propertyOf(String key) {
        String entry = fieldEntry.get(key);
        DynamicObjectType type = entry == null ? dataEntity.getDataEntityType()
            : entryCollection(entry).getDynamicObjectType();
        IDataEntityProperty p = type == null ? null : type.getProperty(key);
        if (p == null) {
            p = new DynamicProperty(key, Object.class);
            if (type != null) {
                type.addProperty(p);
            }
        }
        return p;
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        return propertyOf(key);
    }

    // ---- entries ----

    private DynamicObjectCollection entryCollection(String entry) {
        noteEntry(entry);
        String parent = subEntryParent.get(entry);
        if (parent != null) {
            DynamicObject prow = currentRow(parent);
            if (prow == null) {
                return new DynamicObjectCollection();
            }
            return prow.getDynamicObjectCollection(entry);
        }
        return dataEntity.getDynamicObjectCollection(entry);
    }

    private DynamicObject currentRow(String entry) {
        int i = getEntryCurrentRowIndex(entry);
        DynamicObjectCollection c = entryCollection(entry);
        return i >= 0 && i < c.size() ? c.get(i) : null;
    }

    private DynamicObject rowOf(String entry, int row) {
        DynamicObjectCollection c = entryCollection(entry);
        return row >= 0 && row < c.size() ? c.get(row) : null;
    }

    private DynamicObject subRowOf(String entry, int row, int parentRow) {
        String parent = subEntryParent.get(entry);
        if (parent == null) {
            return rowOf(entry, row);
        }
        DynamicObject prow = rowOf(parent, parentRow);
        if (prow == null) {
            return null;
        }
        DynamicObjectCollection c = prow.getDynamicObjectCollection(entry);
        return row >= 0 && row < c.size() ? c.get(row) : null;
    }

    private EntryProp entryProp(String entry) {
        DynamicObjectCollection c = entryCollection(entry);
        DynamicObjectType owner = c.getDynamicObjectType() == null ? null : c.getDynamicObjectType().getParent();
        IDataEntityProperty p = owner == null ? null : owner.getProperty(entry);
        return p instanceof EntryProp ? (EntryProp) p : new EntryProp(entry, c.getDynamicObjectType());
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return entryCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row, int parentRow) {
        return subRowOf(entryKey, row, parentRow);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return entryCollection(entryKey).size();
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        return rowOf(entryKey, row);
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        Integer i = currentRows.get(entryKey);
        int size = entryCollection(entryKey).size();
        if (i == null) {
            return size > 0 ? 0 : -1;
        }
        return i < size ? i : size - 1;
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        return batchCreateNewEntryRow(entryKey, 1)[0];
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        return addRows(entryKey, count, null);
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        return addRows(entryKey, setter == null ? 0 : setter.getCount(), setter);
    }

    private int[] addRows(String entryKey, int count, TableValueSetter setter) {
        DynamicObjectCollection c = entryCollection(entryKey);
        int[] rows = new int[count];
        RowDataEntity[] added = new RowDataEntity[count];
        for (int i = 0; i < count; i++) {
            DynamicObject row = c.addNew();
            rows[i] = c.size() - 1;
            row.set("seq", rows[i] + 1);
            if (setter != null) {
                for (Map.Entry<String, Object> e : setter.getRow(i).entrySet()) {
                    Object v = e.getValue();
                    if ("id".equals(e.getKey()) && v instanceof String && ((String) v).matches("\\d+")) {
                        v = Long.valueOf((String) v); // the row's pk is a long, as its property converts it
                    }
                    row.set(e.getKey(), typed(e.getKey(), reference(e.getKey(), row.containsProperty(e.getKey()) ? row.get(e.getKey()) : null, v)));
                    if (!fieldEntry.containsKey(e.getKey())) {
                        fieldEntry.put(e.getKey(), entryKey);
                    }
                }
            }
            added[i] = new RowDataEntity(rows[i], row);
        }
        if (count > 0) {
            currentRows.put(entryKey, rows[count - 1]);
            dataChanged = true;
            Map<String, Object> effect = new LinkedHashMap<>();
            effect.put("form", entityId);
            effect.put("entry", entryKey);
            effect.put("addRows", count);
            if (setter != null) {
                List<Map<String, Object>> values = new ArrayList<>();
                for (int i = 0; i < count; i++) {
                    values.add(setter.getRow(i));
                }
                effect.put("values", values);
            }
            Effects.record("model", effect);
            if (firing()) {
                AfterAddRowEventArgs args = new AfterAddRowEventArgs(this, entryProp(entryKey), added, rows[0]);
                for (IFormPlugin p : new ArrayList<>(plugins)) {
                    p.afterAddRow(args);
                }
            }
        }
        return rows;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        DynamicObjectCollection c = entryCollection(entryKey);
        int[] rows = new int[c.size()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = i;
        }
        deleteEntryRows(entryKey, rows);
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        deleteEntryRows(entryKey, new int[] {row});
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rows) {
        DynamicObjectCollection c = entryCollection(entryKey);
        int[] sorted = rows == null ? new int[0] : rows.clone();
        java.util.Arrays.sort(sorted);
        int removed = 0;
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < c.size()) {
                c.remove(sorted[i]);
                removed++;
            }
        }
        if (removed == 0) {
            return;
        }
        dataChanged = true;
        Effects.record("model", "form", entityId, "entry", entryKey, "deleteRows", sorted);
        if (firing()) {
            AfterDeleteRowEventArgs args = new AfterDeleteRowEventArgs(this, entryProp(entryKey), sorted);
            for (IFormPlugin p : new ArrayList<>(plugins)) {
                p.afterDeleteRow(args);
            }
        }
    }

    /** Moves an entry row one place down (not past the last row). */
    @Override
    public void moveEntryRowDown(String entryKey, int row) {
        DynamicObjectCollection c = entryCollection(entryKey);
        if (row >= 0 && row + 1 < c.size()) {
            DynamicObject r = c.remove(row);
            c.add(row + 1, r);
            Effects.record("model", "form", entityId, "entry", entryKey, "moveDown", row);
        }
    }

    // ---- data entity ----

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /**
     * The includeEntry argument is ignored in this stub, so the same entity with its entry rows
     * comes back either way; in the platform, passing true is what makes the entry data be
     * included.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    /** Replaces the data entity (a loaded bill, or one a plugin built in createNewData/loadData). */
    public void setDataEntity(DynamicObject dataEntity) {
        if (dataEntity != null) {
            this.dataEntity = dataEntity;
            this.dataLoaded = true;
            declareEntryProperties();
        }
    }

    @Override
    public MainEntityType getDataEntityType() {
        return EntityMetadataCache.getDataEntityType(entityId);
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        if (initDepth > 0) {
            initDepth--;
        }
    }

    @Override
    public boolean isDataLoaded() {
        return dataLoaded;
    }

    public void setDataLoaded(boolean loaded) {
        this.dataLoaded = loaded;
    }

    /**
     * New data asked for by a plugin: as newData, then the plugins hear afterCreateNewData (the
     * runner's open lifecycle calls newData and fires that event itself).
     */
    @Override
    public void createNewData() {
        newData();
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            p.afterCreateNewData(event());
        }
    }

    /**
     * New data: the plugins get createNewData (BizDataEventArgs); the entity one of them sets is
     * taken, else a new empty one of the form's entity.
     */
    public void newData() {
        kd.bos.entity.datamodel.events.BizDataEventArgs e = new kd.bos.entity.datamodel.events.BizDataEventArgs(this);
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            p.createNewData(e);
        }
        if (e.getDataEntity() instanceof DynamicObject) {
            this.dataEntity = (DynamicObject) e.getDataEntity();
        } else {
            this.dataEntity = new DynamicObject(EntityMetadataCache.getDataEntityType(entityId));
            for (Map.Entry<String, Object> d : defaults.entrySet()) {
                if (isEntry(d.getKey()) && d.getValue() instanceof List) {
                    // the entry's default rows (an entry form may start with one empty row)
                    DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection(d.getKey());
                    for (Object r : (List<?>) d.getValue()) {
                        DynamicObject row = rows.addNew();
                        if (r instanceof Map) {
                            for (Map.Entry<?, ?> v : ((Map<?, ?>) r).entrySet()) {
                                String f = String.valueOf(v.getKey());
                                row.set(f, reference(f, null, v.getValue()));
                            }
                        }
                    }
                } else if (fieldEntry.get(d.getKey()) == null && !isEntry(d.getKey())) {
                    dataEntity.set(d.getKey(), reference(d.getKey(), null, d.getValue()));
                }
            }
        }
        declareEntryProperties();
        this.currentRows.clear();
        this.dataLoaded = true;
        this.dataChanged = false;
        this.changedFields.clear();
    }

    /** Fires loadData (LoadDataEventArgs) to the plugins; true when one of them set the data entity. */
    public boolean fireLoadData() {
        kd.bos.entity.datamodel.events.LoadDataEventArgs e = new kd.bos.entity.datamodel.events.LoadDataEventArgs(this);
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            p.loadData(e);
        }
        if (e.getDataEntity() instanceof DynamicObject) {
            setDataEntity((DynamicObject) e.getDataEntity());
            this.currentRows.clear();
            this.dataChanged = false;
            return true;
        }
        return false;
    }

    @Override
    public void createNewData(DynamicObject dataEntity) {
        if (dataEntity == null) {
            createNewData();
        } else {
            setDataEntity(dataEntity);
            this.currentRows.clear();
            this.dataChanged = false;
        }
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.dataChanged = changed;
        if (!changed) {
            changedFields.clear();
        }
    }

    /** The fields changed since the data was created or loaded, comma separated. */
    @Override
    public String getChangeDesc() {
        return String.join(",", changedFields);
    }

    /**
     * Does nothing in this stub; the platform's model writes its state to the page cache here so
     * later requests of the same form see it.
     */
    @Override
    public void updateCache() {
    }

    /**
     * Does nothing in this stub, whereas the platform refreshes the cached data of the given entry
     * here.
     */
    @Override
    public void updateEntryCache(DynamicObjectCollection entry) {
    }

    /** An EventObject whose source is this model (for lifecycle events). */
    public EventObject event() {
        return new EventObject(this);
    }
}
