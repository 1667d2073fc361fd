/* Stand-in for the host platform: reading dotted field paths on stored rows and comparing values, for QFilter and the store. */
package stubhost.store;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntryType;

/**
 * Resolves a dotted path against an in-memory DynamicObject row by walking it segment by segment
 * while holding a list of the objects reached so far. An entry collection fans the list out into
 * one value per entry row, unless ctx pins a row for that path prefix; an empty entry contributes
 * one null. A reference is replaced by the row that Store.findQuiet returns for it, and is kept as
 * it is when that lookup gives null. A locale text uses the next segment as its language key and
 * ends the walk. raw matches field names without regard to case and falls back to the primary key
 * for id and name_id. compare first converts both sides with plain and gives a null side a default
 * of the other side's kind. It then orders booleans, dates and numbers by value, and falls back to
 * trimmed text.
 */
public final class Paths {
    private Paths() {
    }

    /**
     * Every value the path reaches from the row. Entries met on the way give one value per entry row,
     * except an entry whose row is fixed in ctx (keyed by the entry's path prefix).
     */
    public static List<Object> values(DynamicObject row, String path, Map<String, DynamicObject> ctx) {
        List<Object> cur = new ArrayList<>();
        cur.add(row);
        String[] segs = path.trim().split("\\.");
        StringBuilder prefix = new StringBuilder();
        for (int i = 0; i < segs.length; i++) {
            String seg = segs[i];
            if (prefix.length() > 0) {
                prefix.append('.');
            }
            prefix.append(seg);
            boolean last = i == segs.length - 1;
            List<Object> next = new ArrayList<>();
            for (Object o : cur) {
                if (!(o instanceof DynamicObject)) {
                    if (o != null && !last) {
                        continue;
                    }
                    next.add(null);
                    continue;
                }
                DynamicObject d = (DynamicObject) o;
                Object v = raw(d, seg);
                if (v instanceof DynamicObjectCollection) {
                    String key = prefix.toString();
                    if (ctx != null && ctx.containsKey(key)) {
                        DynamicObject fixed = ctx.get(key);
                        Object b = last && fixed != null ? fixed.values().get("fbasedataid") : null;
                        next.add(b instanceof DynamicObject ? fresh((DynamicObject) b) : b != null ? b : fixed);
                    } else if (last) {
                        // an entry compared as a whole: its rows (multi-basedata rows: the referenced objects)
                        DynamicObjectCollection c = (DynamicObjectCollection) v;
                        if (c.isEmpty()) {
                            next.add(null);
                        }
                        for (DynamicObject r : c) {
                            Object b = r.values().get("fbasedataid");
                            next.add(b instanceof DynamicObject ? fresh((DynamicObject) b) : b != null ? b : r);
                        }
                    } else {
                        next.addAll((DynamicObjectCollection) v);
                        if (((DynamicObjectCollection) v).isEmpty()) {
                            next.add(null);
                        }
                    }
                } else if (v instanceof DynamicObject) {
                    next.add(fresh((DynamicObject) v));
                } else if (v != null && !last && !(v instanceof ILocaleString)) {
                    next.add(d.getDynamicObject(seg));
                } else if (v instanceof ILocaleString && !last) {
                    next.add(((ILocaleString) v).get(segs[i + 1]));
                    i = segs.length;
                    cur = next;
                    break;
                } else {
                    next.add(v);
                }
            }
            cur = next;
        }
        return cur;
    }

    /** One value of the path (the first when entries give several). */
    public static Object value(DynamicObject row, String path, Map<String, DynamicObject> ctx) {
        List<Object> vs = values(row, path, ctx);
        return vs.isEmpty() ? null : vs.get(0);
    }

    /** The value stored under the field (case ignored), with id and name_id read from the object / reference. */
    public static Object raw(DynamicObject d, String seg) {
        Map<String, Object> vals = d.values();
        if (vals.containsKey(seg)) {
            return vals.get(seg);
        }
        for (Map.Entry<String, Object> e : vals.entrySet()) {
            if (e.getKey().equalsIgnoreCase(seg)) {
                return e.getValue();
            }
        }
        if ("id".equalsIgnoreCase(seg)) {
            return d.getPkValue();
        }
        if (seg.length() > 3 && seg.regionMatches(true, seg.length() - 3, "_id", 0, 3)) {
            String baseName = seg.substring(0, seg.length() - 3);
            Object base = vals.get(baseName);
            for (Map.Entry<String, Object> e : vals.entrySet()) {
                if (base == null && e.getKey().equalsIgnoreCase(baseName)) {
                    base = e.getValue();
                }
            }
            if (base != null) {
                return base instanceof DynamicObject ? ((DynamicObject) base).getPkValue() : base;
            }
        }
        return null;
    }

    /** The stored row for a referenced object, when the store holds it. */
    static DynamicObject fresh(DynamicObject ref) {
        DynamicObjectType t = ref.getDynamicObjectType();
        if (t == null || t instanceof EntryType || ref.getParent() instanceof DynamicObject) {
            return ref;
        }
        DynamicObject stored = stubhost.Store.findQuiet(t.getName(), ref.getPkValue());
        return stored == null ? ref : stored;
    }

    /** The entry path prefixes a path passes through (e.g. "entry", "entry.sub"), judged on the row's type. */
    public static List<String> entryPrefixes(DynamicObjectType type, String path) {
        List<String> out = new ArrayList<>();
        String[] segs = path.trim().split("\\.");
        DynamicObjectType t = type;
        StringBuilder prefix = new StringBuilder();
        for (int i = 0; i < segs.length - 1 && t != null; i++) {
            if (prefix.length() > 0) {
                prefix.append('.');
            }
            prefix.append(segs[i]);
            IDataEntityProperty p = t.getProperty(segs[i]);
            if (p instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty) {
                out.add(prefix.toString());
                t = ((kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType();
            } else if (p instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty) {
                t = ((kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty) p).getComplexType();
            } else {
                t = null;
            }
        }
        return out;
    }

    /** The type reached by a dotted path of entries and references ("entry.subentry", "org"), or null. */
    public static DynamicObjectType typeAt(DynamicObjectType type, String path) {
        DynamicObjectType t = type;
        for (String seg : path.trim().split("\\.")) {
            if (t == null || seg.isEmpty()) {
                return t;
            }
            IDataEntityProperty p = t.getProperty(seg);
            if (p instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty) {
                t = ((kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType();
            } else if (p instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty) {
                t = ((kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty) p).getComplexType();
            } else {
                return null;
            }
        }
        return t;
    }

    // ------------------------------------------------------------------ values

    /** A value as compared and as handed out by queries: references by id, texts by current language. */
    public static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof Character) {
            return v.toString();
        }
        if (v instanceof Enum) {
            return ((Enum<?>) v).name();
        }
        if (v instanceof LocalDateTime) {
            return Timestamp.valueOf((LocalDateTime) v);
        }
        if (v instanceof LocalDate) {
            return Date.from(((LocalDate) v).atStartOfDay(ZoneId.systemDefault()).toInstant());
        }
        return v;
    }

    public static boolean isNull(Object v) {
        v = plain(v);
        return v == null || v instanceof String && ((String) v).trim().isEmpty()
                || v instanceof DynamicObjectCollection && ((DynamicObjectCollection) v).isEmpty();
    }

    /** Compares two values the way the database would (numbers by value, dates by time, absent = default). */
    public static int compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null && b == null) {
            return 0;
        }
        if (a == null) {
            a = defaultLike(b);
        }
        if (b == null) {
            b = defaultLike(a);
        }
        if (a == null) {
            return -1;
        }
        if (b == null) {
            return 1;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(bool(a), bool(b));
        }
        if (a instanceof Date || b instanceof Date) {
            Date da = date(a);
            Date db = date(b);
            if (da != null && db != null) {
                return Long.compare(da.getTime(), db.getTime());
            }
        }
        BigDecimal na = num(a);
        BigDecimal nb = num(b);
        if (na != null && nb != null && (a instanceof Number || b instanceof Number)) {
            return na.compareTo(nb);
        }
        return String.valueOf(a).trim().compareTo(String.valueOf(b).trim());
    }

    public static boolean equal(Object a, Object b) {
        return compare(a, b) == 0;
    }

    private static Object defaultLike(Object other) {
        if (other instanceof Number) {
            return BigDecimal.ZERO;
        }
        if (other instanceof String) {
            return "";
        }
        if (other instanceof Boolean) {
            return Boolean.FALSE;
        }
        return null;
    }

    private static boolean bool(Object o) {
        if (o instanceof Boolean) {
            return (Boolean) o;
        }
        if (o instanceof Number) {
            return ((Number) o).doubleValue() != 0;
        }
        String s = String.valueOf(o).trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    static BigDecimal num(Object o) {
        if (o instanceof BigDecimal) {
            return (BigDecimal) o;
        }
        if (o instanceof Number) {
            return new BigDecimal(o.toString());
        }
        String s = String.valueOf(o).trim();
        if (s.isEmpty() || !s.matches("[-+]?\\d+(\\.\\d+)?([eE][-+]?\\d+)?")) {
            return null;
        }
        return new BigDecimal(s);
    }

    static Date date(Object o) {
        if (o instanceof Date) {
            return (Date) o;
        }
        if (o instanceof Number) {
            return new Date(((Number) o).longValue());
        }
        try {
            DynamicObject tmp = new DynamicObject();
            tmp.values().put("v", o);
            return tmp.getDate("v");
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** SQL like: % any run, _ one character; case is ignored. */
    public static boolean like(Object value, Object pattern) {
        if (value == null || pattern == null) {
            return false;
        }
        String p = String.valueOf(plain(pattern));
        StringBuilder re = new StringBuilder();
        for (char c : p.toCharArray()) {
            if (c == '%') {
                re.append(".*");
            } else if (c == '_') {
                re.append('.');
            } else {
                re.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(re.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL)
                .matcher(String.valueOf(plain(value))).matches();
    }

    /** The members of an in-list value: a collection, an array (also primitive) or one value. */
    public static List<Object> members(Object v) {
        List<Object> out = new ArrayList<>();
        if (v == null) {
            return out;
        }
        if (v instanceof Iterable) {
            for (Object o : (Iterable<?>) v) {
                out.add(o);
            }
        } else if (v.getClass().isArray()) {
            int n = java.lang.reflect.Array.getLength(v);
            for (int i = 0; i < n; i++) {
                out.add(java.lang.reflect.Array.get(v, i));
            }
        } else if (v instanceof String && ((String) v).contains(",")) {
            for (String s : ((String) v).split(",")) {
                out.add(s.trim().replaceAll("^'|'$", ""));
            }
        } else {
            out = new ArrayList<>(Collections.singletonList(v));
        }
        return out;
    }
}
