/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;

/**
 * A row of an entity: values kept by property name, typed by the entity name. A reference field
 * holds the referenced DynamicObject (or, when only its id was set, the id, resolved from the store
 * on read); an entry holds a DynamicObjectCollection made on first use.
 */
public class DynamicObject extends DataEntityBase implements Serializable {
    private static final long serialVersionUID = 1L;

    private DynamicObjectType type;
    private final LinkedHashMap<String, Object> values = new LinkedHashMap<>();
    private transient Object parent;
    private final DataEntityState state = new DataEntityState();

    public DynamicObject() {
        this(null);
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type == null ? new DynamicObjectType("dynamicobject") : type;
    }

    public DynamicObject(DynamicObjectType type, Object pk) {
        this(type);
        set("id", pk);
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    @Override
    public DynamicObjectType getDataEntityType() {
        return type;
    }

    @Override
    public DataEntityState getDataEntityState() {
        return state;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    /** The stored values, by property name (live). */
    public Map<String, Object> values() {
        return values;
    }

    public IDataStorage getDataStorage() {
        return new IDataStorage() {
            @Override
            public Object getLocalValue(IDataEntityProperty property) {
                return values.get(property.getName());
            }

            @Override
            public void setLocalValue(IDataEntityProperty property, Object value) {
                values.put(property.getName(), value);
            }
        };
    }

    @Override
    public Object getPkValue() {
        Object id = values.get("id");
        return id == null ? Long.valueOf(0L) : id;
    }

    public void setPkValue(Object pk) {
        set("id", pk);
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name) || type.getProperty(name) != null;
    }

    // ---------------------------------------------------------------- get

    public Object get(String name) {
        if (name == null) {
            return null;
        }
        name = actualName(name);
        if (values.containsKey(name)) {
            return values.get(name);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            String head = name.substring(0, dot);
            Object v = get(head);
            String rest = name.substring(dot + 1);
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection c = (DynamicObjectCollection) v;
                return c.isEmpty() ? null : c.get(0).get(rest);
            }
            DynamicObject ref = v instanceof DynamicObject ? (DynamicObject) v : getDynamicObject(head);
            if (ref == null) {
                return null;
            }
            if ("id".equals(rest)) {
                return ref.getPkValue();
            }
            return ref.get(rest);
        }
        if (name.length() > 3 && name.regionMatches(true, name.length() - 3, "_id", 0, 3)) {
            String base = actualName(name.substring(0, name.length() - 3));
            if (values.containsKey(base)) {
                Object v = values.get(base);
                return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
            }
        }
        IDataEntityProperty p = type.getProperty(name);
        if (p instanceof DynamicCollectionProperty) {
            return getDynamicObjectCollection(name);
        }
        if (p instanceof kd.bos.entity.property.MuliLangTextProp) {
            // a multi-language field not set yet: an empty text kept in the object
            OrmLocaleValue s = new OrmLocaleValue();
            values.put(name, s);
            return s;
        }
        if (p instanceof kd.bos.entity.property.IntegerProp) {
            // an integer field not set yet answers its default value
            return Integer.valueOf(0);
        }
        if (p != null && p.getClass() == kd.bos.entity.property.TextProp.class) {
            // a text field not set yet: an empty text, as the host's text columns give
            return "";
        }
        if ("id".equals(name)) {
            return getPkValue();
        }
        return null;
    }

    public Object get(int index) {
        IDataEntityProperty p = propertyAt(index);
        return p == null ? null : get(p.getName());
    }

    public Object get(IDataEntityProperty property) {
        return get(property.getName());
    }

    public Object getItem(String name) {
        return get(name);
    }

    private IDataEntityProperty propertyAt(int index) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p.getOrdinal() == index) {
                return p;
            }
        }
        return null;
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        if (v == null || v instanceof DynamicObject) {
            return (DynamicObject) v;
        }
        if (v instanceof DynamicObjectCollection || v instanceof Collection) {
            throw new ClassCastException(name + " holds rows, not a DynamicObject");
        }
        if (v instanceof String && ((String) v).isEmpty()) {
            return null;
        }
        if (v instanceof Number && ((Number) v).longValue() == 0L) {
            return null;
        }
        // only the id is held: resolve it from the store by the reference's entity
        String entity = null;
        int dot = name.lastIndexOf('.');
        DynamicObject owner = dot > 0 ? getDynamicObject(name.substring(0, dot)) : this;
        String prop = dot > 0 ? name.substring(dot + 1) : name;
        if (owner != null) {
            IDataEntityProperty p = owner.type.getProperty(prop);
            if (p instanceof BasedataProp) {
                entity = ((BasedataProp) p).getBaseEntityId();
            } else if (p instanceof DynamicComplexProperty && ((DynamicComplexProperty) p).getComplexType() != null) {
                entity = ((DynamicComplexProperty) p).getComplexType().getName();
            }
        }
        if (entity != null) {
            DynamicObject found = stubhost.Store.find(entity, v);
            if (found != null) {
                return found;
            }
            return new DynamicObject(kd.bos.entity.EntityMetadataCache.getDataEntityType(entity), v);
        }
        return new DynamicObject(null, v);
    }

    public DynamicObject getDynamicObject(int index) {
        IDataEntityProperty p = propertyAt(index);
        return p == null ? null : getDynamicObject(p.getName());
    }

    public DynamicObject getDynamicObject(IDataEntityProperty property) {
        return getDynamicObject(property.getName());
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        int dot = name.lastIndexOf('.');
        if (dot > 0 && !values.containsKey(name)) {
            DynamicObject owner = getDynamicObject(name.substring(0, dot));
            return owner == null ? null : owner.getDynamicObjectCollection(name.substring(dot + 1));
        }
        Object v = values.get(name);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        DynamicObjectType item = type.entryType(name);
        DynamicObjectCollection c = new DynamicObjectCollection(item, this);
        if (v instanceof Collection) {
            for (Object o : (Collection<?>) v) {
                if (o instanceof DynamicObject) {
                    c.add((DynamicObject) o);
                }
            }
        }
        values.put(name, c);
        return c;
    }

    public DynamicObjectCollection getDynamicObjectCollection(int index) {
        IDataEntityProperty p = propertyAt(index);
        return p == null ? null : getDynamicObjectCollection(p.getName());
    }

    public DynamicObjectCollection getDynamicObjectCollection(IDataEntityProperty property) {
        return getDynamicObjectCollection(property.getName());
    }

    public String getString(String name) {
        return toStr(get(name));
    }

    public String getString(int index) {
        return toStr(get(index));
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public long getLong(int index) {
        return toLong(get(index));
    }

    public int getInt(String name) {
        return (int) toLong(get(name));
    }

    public int getInt(int index) {
        return (int) toLong(get(index));
    }

    public BigDecimal getBigDecimal(String name) {
        return toDecimal(get(name));
    }

    public BigDecimal getBigDecimal(int index) {
        return toDecimal(get(index));
    }

    public boolean getBoolean(String name) {
        return toBool(get(name));
    }

    public boolean getBoolean(int index) {
        return toBool(get(index));
    }

    public Date getDate(String name) {
        return toDate(get(name));
    }

    public Date getDate(int index) {
        return toDate(get(index));
    }

    public ILocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v instanceof ILocaleString) {
            return (ILocaleString) v;
        }
        OrmLocaleValue s = new OrmLocaleValue();
        if (v != null) {
            s.setLocaleValue(toStr(v));
        }
        return s;
    }

    // ---------------------------------------------------------------- set

    public void set(String name, Object value) {
        if (name == null) {
            return;
        }
        name = actualName(name);
        int dot = name.indexOf('.');
        if (dot > 0 && !values.containsKey(name)) {
            DynamicObject owner = getDynamicObject(name.substring(0, name.lastIndexOf('.')));
            if (owner != null) {
                owner.set(name.substring(name.lastIndexOf('.') + 1), value);
                return;
            }
        }
        if (name.length() > 3 && name.regionMatches(true, name.length() - 3, "_id", 0, 3) && !values.containsKey(name)) {
            String base = actualName(name.substring(0, name.length() - 3));
            // "x_id" is the id of reference x (also when the type has not met x as a reference yet)
            if (type.getProperty(base) instanceof DynamicComplexProperty || values.get(base) instanceof DynamicObject
                    || type.getProperty(name) == null) {
                if (type.getProperty(base) == null) {
                    type.learn(base, value);
                }
                Object cur = values.get(base);
                if (!(cur instanceof DynamicObject) || !sameId(((DynamicObject) cur).getPkValue(), value)) {
                    values.put(base, value);
                }
                changed(base);
                return;
            }
        }
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection c = (DynamicObjectCollection) value;
            if (c.getParent() == null) {
                c.setParent(this);
            }
        }
        Object cur = values.get(name);
        if (cur instanceof ILocaleString && value instanceof String) {
            // a multi-language text set from plain text: the current language changes
            OrmLocaleValue s = new OrmLocaleValue();
            s.putAll((ILocaleString) cur);
            s.setLocaleValue((String) value);
            value = s;
        }
        // Here a name the type has not met is added to the type, so the set succeeds. The host
        // platform's DynamicObject has a type fixed by its entity metadata and fails on a property
        // it does not have.
        type.learn(name, value);
        values.put(name, value);
        changed(name);
    }

    public void set(int index, Object value) {
        IDataEntityProperty p = propertyAt(index);
        if (p != null) {
            set(p.getName(), value);
        }
    }

    public void set(IDataEntityProperty property, Object value) {
        set(property.getName(), value);
    }

    /** Property names match without regard to case: the name as the object or its type spells it. */
    private String actualName(String name) {
        if (name.indexOf('.') >= 0 || values.containsKey(name)) {
            return name;
        }
        IDataEntityProperty known = type.getProperty(name);
        if (known != null) {
            return known.getName() == null ? name : known.getName();
        }
        for (String k : values.keySet()) {
            if (k.equalsIgnoreCase(name)) {
                return k;
            }
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p.getName() != null && p.getName().equalsIgnoreCase(name)) {
                return p.getName();
            }
        }
        return name;
    }

    private void changed(String name) {
        IDataEntityProperty p = type.getProperty(name);
        if (p != null) {
            state.setBizChanged(p.getOrdinal(), true);
        }
    }

    private static boolean sameId(Object a, Object b) {
        return a != null && b != null && String.valueOf(a).equals(String.valueOf(b));
    }

    // ---------------------------------------------------------------- conversions

    static String toStr(Object v) {
        if (v == null) {
            return "";
        }
        if (v instanceof String) {
            return (String) v;
        }
        if (v instanceof ILocaleString) {
            String s = ((ILocaleString) v).getLocaleValue();
            return s == null ? "" : s;
        }
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        return String.valueOf(v);
    }

    static long toLong(Object v) {
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? 1L : 0L;
        }
        if (v instanceof Character) {
            return Long.parseLong(v.toString());
        }
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        String s = toStr(v).trim();
        if (s.isEmpty()) {
            return 0L;
        }
        return new BigDecimal(s).longValue();
    }

    static BigDecimal toDecimal(Object v) {
        if (v == null) {
            return BigDecimal.ZERO;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return BigDecimal.valueOf(((Number) v).longValue());
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        String s = toStr(v).trim();
        return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }

    static boolean toBool(Object v) {
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        String s = toStr(v).trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        if (v instanceof LocalDateTime) {
            return Timestamp.valueOf((LocalDateTime) v);
        }
        if (v instanceof LocalDate) {
            return Date.from(((LocalDate) v).atStartOfDay(ZoneId.systemDefault()).toInstant());
        }
        String s = toStr(v).trim();
        if (s.isEmpty()) {
            return null;
        }
        String[] patterns = {"yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm",
            "yyyy-MM-dd", "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd"};
        for (String p : patterns) {
            try {
                SimpleDateFormat f = new SimpleDateFormat(p);
                f.setLenient(false);
                return f.parse(s);
            } catch (ParseException e) {
                // next pattern
            }
        }
        throw new IllegalArgumentException("not a date: " + s);
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder(type.getName()).append('{');
        boolean first = true;
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (!first) {
                b.append(", ");
            }
            first = false;
            Object v = e.getValue();
            b.append(e.getKey()).append('=');
            if (v instanceof DynamicObject) {
                b.append(((DynamicObject) v).type.getName()).append('#').append(((DynamicObject) v).getPkValue());
            } else if (v instanceof DynamicObjectCollection) {
                b.append('[').append(((DynamicObjectCollection) v).size()).append(" rows]");
            } else {
                b.append(v);
            }
        }
        return b.append('}').toString();
    }
}
