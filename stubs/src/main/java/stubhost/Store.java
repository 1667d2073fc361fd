/* Stand-in for the host platform: the one in-memory data store behind the data services. */
package stubhost;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import stubhost.store.Paths;

/**
 * Rows per entity name. Rows are DynamicObjects typed by the entity; readers get copies (see
 * BusinessDataServiceHelper), writers go through save/delete, which record insert/update/delete
 * effects. Scenario rows are loaded with load(entity, json): nested maps are referenced objects
 * (their entity named by an "_entity" key; such objects are stored too when absent), maps whose
 * keys are all languages (zh_CN, en_US, zh_TW) are multi-language texts, lists of maps are entry rows.
 */
public final class Store {
    /**
     * Rows are kept only in memory for the run, where the platform keeps them in its database.
     * clear() empties every entity together with EntityMetadataCache.
     */
    private static final Map<String, List<DynamicObject>> TABLES = new LinkedHashMap<>();
    private static final Set<String> LANGS = new TreeSet<>(java.util.Arrays.asList("zh_CN", "en_US", "zh_TW", "GLang"));

    private Store() {
    }

    public static synchronized void clear() {
        TABLES.clear();
        EntityMetadataCache.clear();
    }

    /** The live list of stored rows of the entity. */
    public static synchronized List<DynamicObject> rows(String entityName) {
        return TABLES.computeIfAbsent(entityName, k -> new ArrayList<>());
    }

    public static synchronized DynamicObject find(String entityName, Object id) {
        return findQuiet(entityName, id);
    }

    /** The stored row with this id, or null. */
    public static synchronized DynamicObject findQuiet(String entityName, Object id) {
        List<DynamicObject> rows = TABLES.get(entityName);
        if (rows == null || id == null) {
            return null;
        }
        Object key = Paths.plain(id);
        for (DynamicObject r : rows) {
            if (Paths.equal(r.getPkValue(), key) && !Paths.isNull(key)) {
                return r;
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ scenario rows

    public static synchronized DynamicObject load(String entityName, Map<String, Object> json) {
        MainEntityType type = EntityMetadataCache.typeFor(entityName, json.keySet());
        DynamicObject row = build(type, json);
        if (isNew(row.getPkValue())) {
            row.set("id", Ids.next());
        }
        row.getDataEntityState().setFromDatabase(true);
        DynamicObject old = findQuiet(entityName, row.getPkValue());
        List<DynamicObject> rows = rows(entityName);
        if (old != null) {
            rows.set(rows.indexOf(old), row);
        } else {
            rows.add(row);
        }
        return row;
    }

    @SuppressWarnings("unchecked")
    private static DynamicObject build(DynamicObjectType type, Map<String, Object> json) {
        DynamicObject row = new DynamicObject(type);
        for (Map.Entry<String, Object> e : json.entrySet()) {
            String k = e.getKey();
            Object v = e.getValue();
            if ("_entity".equals(k)) {
                continue;
            }
            if ("id".equals(k) || k.endsWith("_id")) {
                v = idValue(v);
            }
            if (v instanceof Map) {
                Map<String, Object> m = (Map<String, Object>) v;
                if (!m.isEmpty() && LANGS.containsAll(m.keySet())) {
                    OrmLocaleValue s = new OrmLocaleValue();
                    for (Map.Entry<String, Object> l : m.entrySet()) {
                        s.put(l.getKey(), l.getValue() == null ? null : String.valueOf(l.getValue()));
                    }
                    row.set(k, s);
                } else {
                    row.set(k, reference(type, k, m));
                }
            } else if (v instanceof List && !((List<?>) v).isEmpty() && ((List<?>) v).get(0) instanceof Map) {
                DynamicObjectCollection c = row.getDynamicObjectCollection(k);
                DynamicObjectType itemType = c.getDynamicObjectType();
                int seq = 1;
                for (Object o : (List<?>) v) {
                    DynamicObject er = build(itemType, (Map<String, Object>) o);
                    if (isNew(er.getPkValue())) {
                        er.set("id", Ids.next());
                    }
                    if (!er.values().containsKey("seq") && !er.values().containsKey("fbasedataid")) {
                        er.set("seq", seq);
                    }
                    seq++;
                    c.add(er);
                }
                Object ref = c.isEmpty() ? null : c.get(0).values().get("fbasedataid");
                if (ref instanceof DynamicObject && !(type.getProperty(k) instanceof kd.bos.entity.property.MulBasedataProp)) {
                    // rows holding one reference each: a multi-basedata field
                    kd.bos.entity.property.MulBasedataProp mp = new kd.bos.entity.property.MulBasedataProp(k, itemType);
                    mp.setBaseEntityId(((DynamicObject) ref).getDynamicObjectType().getName());
                    type.registerCollectionProperty(mp);
                }
            } else if (v instanceof String && type.getProperty(k) instanceof kd.bos.entity.property.DateTimeProp) {
                row.set(k, stubhost.expr.Values.toDate(v)); // a date field's text, as the database gives a date
            } else {
                row.set(k, v);
            }
        }
        return row;
    }

    @SuppressWarnings("unchecked")
    private static DynamicObject reference(DynamicObjectType owner, String field, Map<String, Object> m) {
        Object entity = m.get("_entity");
        String name = entity == null ? null : String.valueOf(entity);
        if (name == null) {
            IDataEntityProperty p = owner.getProperty(field);
            if (p instanceof DynamicComplexProperty && ((DynamicComplexProperty) p).getComplexType() != null) {
                name = ((DynamicComplexProperty) p).getComplexType().getName();
            }
        }
        if (name == null) {
            DynamicObject ref = build(new DynamicObjectType(field), m);
            return ref;
        }
        Object id = idValue(m.get("id"));
        DynamicObject stored = findQuiet(name, id);
        if (stored != null) {
            return stored;
        }
        return load(name, m);
    }

    private static Object idValue(Object v) {
        if (v instanceof Integer || v instanceof Short) {
            v = ((Number) v).longValue();
        }
        if (v instanceof Long) {
            Ids.seen((Long) v);
        }
        return v;
    }

    // ------------------------------------------------------------------ writing

    static boolean isNew(Object pk) {
        return Paths.isNull(pk) || pk instanceof Number && ((Number) pk).longValue() == 0L;
    }

    /** Inserts or updates the object (a copy is stored); new rows and entry rows get ids. Returns the pk. */
    public static synchronized Object save(DynamicObject obj) {
        String entity = obj.getDataEntityType().getName();
        assignIds(obj);
        Object pk = obj.getPkValue();
        DynamicObject old = findQuiet(entity, pk);
        DynamicObject copy;
        if (old != null && obj.getDynamicObjectType() != EntityMetadataCache.getDataEntityType(entity)) {
            // a flat (query) row: its plain fields update the stored row
            copy = CloneUtils.copy(old, false);
            for (Map.Entry<String, Object> e : obj.values().entrySet()) {
                if (e.getKey().indexOf('.') < 0) {
                    copy.set(e.getKey(), e.getValue());
                }
            }
        } else {
            if (old == null) {
                // a new record's creation-time field (its metadata's "createTime") is stamped on first save
                String createTime = Metadata.of(entity).getString("createTime");
                if (createTime != null && Paths.isNull(obj.values().get(createTime))) {
                    obj.set(createTime, new java.util.Date());
                }
            }
            copy = CloneUtils.copy(obj, false);
        }
        copy.getDataEntityState().setFromDatabase(true);
        obj.getDataEntityState().setFromDatabase(true);
        obj.getDataEntityState().setBizChanged(false);
        List<DynamicObject> rows = rows(entity);
        if (old == null) {
            rows.add(copy);
            Effects.record("insert", "entity", entity, "id", pk, "row", flat(copy));
        } else {
            rows.set(rows.indexOf(old), copy);
            Map<String, Object> changed = diff(old, copy);
            if (!changed.isEmpty()) {
                Effects.record("update", "entity", entity, "id", pk, "changed", changed);
            }
        }
        return pk;
    }

    private static void assignIds(DynamicObject obj) {
        if (isNew(obj.getPkValue())) {
            obj.set("id", Ids.next());
        }
        for (Object v : new ArrayList<>(obj.values().values())) {
            if (v instanceof DynamicObjectCollection) {
                int seq = 1;
                for (DynamicObject r : (DynamicObjectCollection) v) {
                    if (isNew(r.getPkValue())) {
                        r.values().put("id", Ids.next());
                    }
                    if (isNew(r.values().get("seq")) && !r.values().containsKey("fbasedataid")) {
                        r.set("seq", seq);
                    }
                    seq++;
                    assignIds(r);
                }
            }
        }
    }

    public static synchronized boolean delete(String entityName, Object id) {
        DynamicObject old = findQuiet(entityName, id);
        if (old == null) {
            return false;
        }
        rows(entityName).remove(old);
        Effects.record("delete", "entity", entityName, "id", old.getPkValue());
        return true;
    }

    /** The row as plain values: references by id, texts in the current language, entries as lists. */
    public static Map<String, Object> flat(DynamicObject row) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : row.values().entrySet()) {
            m.put(e.getKey(), flatValue(e.getValue()));
        }
        return m;
    }

    private static Object flatValue(Object v) {
        if (v instanceof DynamicObjectCollection) {
            List<Object> list = new ArrayList<>();
            for (DynamicObject r : (DynamicObjectCollection) v) {
                list.add(flat(r));
            }
            return list;
        }
        return Paths.plain(v);
    }

    private static Map<String, Object> diff(DynamicObject old, DynamicObject now) {
        Map<String, Object> out = new LinkedHashMap<>();
        Set<String> keys = new java.util.LinkedHashSet<>(old.values().keySet());
        keys.addAll(now.values().keySet());
        for (String k : keys) {
            Object a = flatValue(old.values().get(k));
            Object b = flatValue(now.values().get(k));
            Object text = now.values().get(k);
            if (text instanceof ILocaleString && old.values().get(k) instanceof ILocaleString) {
                // a multi-language text is saved in every language, not only the current one
                if (!text.equals(old.values().get(k))) {
                    out.put(k, new java.util.TreeMap<>((ILocaleString) text));
                }
            } else if (!sameValue(a, b)) {
                out.put(k, b);
            }
        }
        return out;
    }

    private static boolean sameValue(Object a, Object b) {
        if (a == null || b == null) {
            return Paths.isNull(a) && Paths.isNull(b) || a == b;
        }
        if (a instanceof Collection || b instanceof Collection || a instanceof Map || b instanceof Map) {
            return a.equals(b);
        }
        try {
            return Paths.equal(a, b);
        } catch (RuntimeException e) {
            return a.equals(b);
        }
    }

    // ------------------------------------------------------------------ reading

    /** Stored rows (not copies) passing every filter; entry paths in filters match when any entry row does. */
    public static synchronized List<DynamicObject> match(String entityName, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject r : rows(entityName)) {
            if (passes(r, filters, null)) {
                out.add(r);
            }
        }
        sort(out, orderBy, null);
        if (top > 0 && out.size() > top) {
            return new ArrayList<>(out.subList(0, top));
        }
        return out;
    }

    private static boolean passes(DynamicObject r, QFilter[] filters, Map<String, DynamicObject> ctx) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(r, ctx)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** One selected field: the path read and the key it is handed out under. */
    public static final class Field {
        public final String path;
        public final String alias;

        Field(String path, String alias) {
            this.path = path;
            this.alias = alias;
        }
    }

    public static List<Field> parseSelect(String selectFields) {
        List<Field> out = new ArrayList<>();
        if (selectFields == null) {
            return out;
        }
        for (String item : splitTop(selectFields)) {
            String s = item.trim();
            if (s.isEmpty()) {
                continue;
            }
            String[] parts = s.split("(?i)\\s+as\\s+");
            if (parts.length == 2) {
                out.add(new Field(parts[0].trim(), parts[1].trim()));
            } else {
                String[] ws = s.split("\\s+");
                if (ws.length == 2 && !s.contains("(")) {
                    out.add(new Field(ws[0], ws[1]));
                } else {
                    out.add(new Field(s, s));
                }
            }
        }
        return out;
    }

    private static List<String> splitTop(String s) {
        List<String> out = new ArrayList<>();
        int depth = 0;
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            }
            if (c == ',' && depth == 0) {
                out.add(b.toString());
                b.setLength(0);
            } else {
                b.append(c);
            }
        }
        out.add(b.toString());
        return out;
    }

    /**
     * Flat result rows: one per stored row, or per entry row when selected fields read an entry
     * ("entry.qty"); keys are the field aliases (the path itself when none); references give ids.
     */
    public static synchronized List<DynamicObject> select(String entityName, String selectFields, QFilter[] filters,
            String orderBy, int top) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        List<Field> fields = parseSelect(selectFields);
        if (fields.isEmpty() || fields.size() == 1 && "*".equals(fields.get(0).path)) {
            fields = new ArrayList<>();
            for (IDataEntityProperty p : type.getProperties()) {
                if (!(p instanceof kd.bos.dataentity.metadata.ICollectionProperty)) {
                    fields.add(new Field(p.getName(), p.getName()));
                }
            }
        }
        fields = expandStars(type, fields);
        List<String> entries = new ArrayList<>();
        for (Field f : fields) {
            for (String p : Paths.entryPrefixes(type, f.path)) {
                if (!entries.contains(p)) {
                    entries.add(p);
                }
            }
        }
        entries.sort(Comparator.comparingInt(String::length));
        DynamicObjectType resultType = new DynamicObjectType(entityName);
        List<Object[]> picked = new ArrayList<>();
        for (DynamicObject r : rows(entityName)) {
            for (Map<String, DynamicObject> ctx : contexts(r, entries)) {
                if (passes(r, filters, ctx)) {
                    picked.add(new Object[] {r, ctx});
                }
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            List<Object[]> sorted = new ArrayList<>(picked);
            sorted.sort(orderComparator(orderBy, fields));
            picked = sorted;
        }
        List<DynamicObject> out = new ArrayList<>();
        for (Object[] p : picked) {
            if (top > 0 && out.size() >= top) {
                break;
            }
            DynamicObject r = (DynamicObject) p[0];
            @SuppressWarnings("unchecked")
            Map<String, DynamicObject> ctx = (Map<String, DynamicObject>) p[1];
            DynamicObject o = new DynamicObject(resultType);
            for (Field f : fields) {
                Object v = Paths.value(r, f.path, ctx);
                if (v instanceof DynamicObjectCollection) {
                    continue;
                }
                v = v instanceof ILocaleString ? ((ILocaleString) v).getLocaleValue() : Paths.plain(v);
                if (v == null && type.getProperty(f.path) instanceof kd.bos.entity.property.DecimalProp) {
                    // a decimal field never set is stored as zero
                    v = java.math.BigDecimal.ZERO;
                }
                o.values().put(f.alias, v);
                if (v != null) {
                    resultType.learn(f.alias, v);
                }
            }
            o.getDataEntityState().setFromDatabase(true);
            out.add(o);
        }
        return out;
    }

    /** "entry.sub.*" (or "ref.*"): every plain field of the rows it reaches, each named by its full path. */
    private static List<Field> expandStars(MainEntityType type, List<Field> fields) {
        List<Field> out = new ArrayList<>();
        for (Field f : fields) {
            if (!f.path.endsWith(".*")) {
                out.add(f);
                continue;
            }
            String prefix = f.path.substring(0, f.path.length() - 2);
            DynamicObjectType t = Paths.typeAt(type, prefix);
            if (t == null) {
                out.add(f);
                continue;
            }
            for (IDataEntityProperty p : t.getProperties()) {
                if (!(p instanceof kd.bos.dataentity.metadata.ICollectionProperty)) {
                    out.add(new Field(prefix + "." + p.getName(), prefix + "." + p.getName()));
                }
            }
        }
        return out;
    }

    private static List<Map<String, DynamicObject>> contexts(DynamicObject r, List<String> entries) {
        List<Map<String, DynamicObject>> ctxs = new ArrayList<>();
        ctxs.add(new LinkedHashMap<>());
        for (String e : entries) {
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            for (Map<String, DynamicObject> ctx : ctxs) {
                List<DynamicObject> rowsOfEntry = new ArrayList<>();
                int dot = e.lastIndexOf('.');
                DynamicObject owner = dot < 0 ? r : ownerOf(r, e.substring(0, dot), ctx);
                if (owner != null) {
                    Object v = Paths.raw(owner, dot < 0 ? e : e.substring(dot + 1));
                    if (v instanceof DynamicObjectCollection) {
                        rowsOfEntry.addAll((DynamicObjectCollection) v);
                    }
                }
                if (rowsOfEntry.isEmpty()) {
                    Map<String, DynamicObject> c = new LinkedHashMap<>(ctx);
                    c.put(e, null);
                    next.add(c);
                }
                for (DynamicObject er : rowsOfEntry) {
                    Map<String, DynamicObject> c = new LinkedHashMap<>(ctx);
                    c.put(e, er);
                    next.add(c);
                }
            }
            ctxs = next;
        }
        return ctxs;
    }

    /** The row holding an entry: an entry row fixed in ctx, else the row a reference path reaches ("billtype"). */
    private static DynamicObject ownerOf(DynamicObject r, String head, Map<String, DynamicObject> ctx) {
        if (ctx.containsKey(head)) {
            return ctx.get(head);
        }
        Object v = Paths.value(r, head, ctx);
        if (!(v instanceof DynamicObject) && v != null && head.indexOf('.') < 0) {
            v = r.getDynamicObject(head);
        }
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    private static Comparator<Object[]> orderComparator(String orderBy, List<Field> fields) {
        Comparator<Object[]> cmp = null;
        for (String part : orderBy.split(",")) {
            String[] ws = part.trim().split("\\s+");
            if (ws.length == 0 || ws[0].isEmpty()) {
                continue;
            }
            String path = ws[0];
            for (Field f : fields) {
                if (f.alias.equalsIgnoreCase(path)) {
                    path = f.path;
                }
            }
            final String p = path;
            boolean desc = ws.length > 1 && "desc".equalsIgnoreCase(ws[1]);
            @SuppressWarnings("unchecked")
            Comparator<Object[]> c = (a, b) -> Paths.compare(
                    Paths.value((DynamicObject) a[0], p, (Map<String, DynamicObject>) a[1]),
                    Paths.value((DynamicObject) b[0], p, (Map<String, DynamicObject>) b[1]));
            if (desc) {
                c = c.reversed();
            }
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        return cmp == null ? (a, b) -> 0 : cmp;
    }

    private static void sort(List<DynamicObject> rows, String orderBy, Map<String, DynamicObject> ctx) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        List<Object[]> pairs = new ArrayList<>();
        for (DynamicObject r : rows) {
            pairs.add(new Object[] {r, ctx});
        }
        pairs.sort(orderComparator(orderBy, new ArrayList<>()));
        rows.clear();
        for (Object[] p : pairs) {
            rows.add((DynamicObject) p[0]);
        }
    }
}
