/* Stand-in for the host platform: the raw-SQL tables that hold entity rows show the store's rows, and what SQL changes there goes back to the store. */
package stubhost.store;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson2.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import stubhost.Effects;
import stubhost.Ids;
import stubhost.Metadata;
import stubhost.Store;

/**
 * The entity metadata names the table of an entity's rows ("table", with its "_q"/"_u"/"_l" side tables), of
 * its entries ("entryTables") and the columns that are not "f" + the field ("columns"). An entity table's
 * "fid" is the row's id; an entry table's "fid" is its parent's id and "fentryid" the entry row's id. Before
 * a statement the tables it names are filled from the store; after a change they are read back into it.
 */
public final class Tables {
    private static final Pattern WORD = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");
    private static final String[] SIDES = {"_q", "_u", "_l"};
    private static final String PARENT = "\u0000parent";
    private static Map<String, Mapping> index;
    private static final Map<String, Map<String, Integer>> COLUMNS = new HashMap<>();
    /** Per table filled: the database row id to the stored row (and, for an entry row, its parent). */
    private static final Map<String, Map<Long, DynamicObject[]>> FILLED = new HashMap<>();

    private Tables() {
    }

    /** One table of an entity: its own rows (entry null), a side table, or an entry's rows. */
    private static final class Mapping {
        final String table;
        final String entity;
        final String entry;
        final boolean side;
        final Map<String, String> fieldOf = new HashMap<>();

        Mapping(String table, String entity, String entry, boolean side, JSONObject columns) {
            this.table = table;
            this.entity = entity;
            this.entry = entry;
            this.side = side;
            if (columns != null) {
                for (String f : columns.keySet()) {
                    fieldOf.put(columns.getString(f).toLowerCase(), f);
                }
            }
        }

        String field(String column) {
            String f = fieldOf.get(column);
            if (f != null) {
                return f;
            }
            if ("fid".equals(column)) {
                return entry == null ? "id" : PARENT;
            }
            if ("fentryid".equals(column) && entry != null) {
                return "id";
            }
            return column.startsWith("f") ? column.substring(1) : column;
        }
    }

    private static synchronized Map<String, Mapping> index() {
        if (index == null) {
            Map<String, Mapping> m = new HashMap<>();
            for (String id : Metadata.ids()) {
                JSONObject md = Metadata.of(id);
                String table = md.getString("table");
                JSONObject columns = md.getJSONObject("columns");
                if (table != null) {
                    m.put(table.toLowerCase(), new Mapping(table.toLowerCase(), id, null, false, columns));
                    for (String side : SIDES) {
                        m.put(table.toLowerCase() + side, new Mapping(table.toLowerCase() + side, id, null, true, columns));
                    }
                }
                JSONObject entries = md.getJSONObject("entryTables");
                if (entries != null) {
                    for (String e : entries.keySet()) {
                        String t = entries.getString(e).toLowerCase();
                        m.put(t, new Mapping(t, id, e, false, columns));
                    }
                }
            }
            index = m;
        }
        return index;
    }

    /** The entity tables the statement names. */
    private static List<Mapping> named(String sql) {
        Set<Mapping> out = new LinkedHashSet<>();
        Matcher m = WORD.matcher(sql);
        while (m.find()) {
            Mapping t = index().get(m.group().toLowerCase());
            if (t != null) {
                out.add(t);
            }
        }
        return new ArrayList<>(out);
    }

    /** The table's columns and their SQL types (null when the database has no such table). */
    private static Map<String, Integer> columns(Connection c, String table) throws SQLException {
        if (!COLUMNS.containsKey(table)) {
            Map<String, Integer> cols = null;
            try (ResultSet rs = c.getMetaData().getColumns(null, null, table, null)) {
                while (rs.next()) {
                    if (cols == null) {
                        cols = new LinkedHashMap<>();
                    }
                    cols.put(rs.getString("COLUMN_NAME").toLowerCase(), rs.getInt("DATA_TYPE"));
                }
            }
            COLUMNS.put(table, cols);
        }
        return COLUMNS.get(table);
    }

    /** Fills the entity tables the statement names from the store; returns them, for {@link #takeBack}. */
    public static List<String> fill(Connection c, String sql) {
        List<String> filled = new ArrayList<>();
        synchronized (Store.class) {
            try {
                for (Mapping m : named(sql)) {
                    Map<String, Integer> cols = columns(c, m.table);
                    if (cols == null) {
                        continue;
                    }
                    try (Statement st = c.createStatement()) {
                        st.execute("delete from " + m.table);
                    }
                    List<String> names = new ArrayList<>(cols.keySet());
                    String insert = "insert into " + m.table + " (" + String.join(", ", names) + ") values ("
                            + String.join(", ", java.util.Collections.nCopies(names.size(), "?")) + ")";
                    List<DynamicObject[]> rows = new ArrayList<>();
                    try (PreparedStatement ps = c.prepareStatement(insert)) {
                        for (DynamicObject[] r : rowsOf(m)) {
                            for (int i = 0; i < names.size(); i++) {
                                String f = m.field(names.get(i));
                                Object v = PARENT.equals(f) ? r[1].getPkValue() : value(r[0], f);
                                ps.setObject(i + 1, toColumn(v, cols.get(names.get(i))));
                            }
                            ps.executeUpdate();
                            rows.add(r);
                        }
                    }
                    // a table keyed by the row's id has that id as its row id; any other numbers its rows as inserted
                    String idColumn = null;
                    for (String n : names) {
                        if ("id".equals(m.field(n))) {
                            idColumn = n;
                        }
                    }
                    Map<Long, DynamicObject[]> byRowId = new HashMap<>();
                    Map<String, DynamicObject[]> byId = new HashMap<>();
                    for (DynamicObject[] r : rows) {
                        byId.put(String.valueOf(Paths.num(r[0].getPkValue())), r);
                    }
                    try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery("select _rowid_"
                            + (idColumn == null ? "" : ", " + idColumn) + " from " + m.table + " order by _rowid_")) {
                        int i = 0;
                        while (rs.next()) {
                            DynamicObject[] r = idColumn == null ? rows.get(i) : byId.get(String.valueOf(Paths.num(rs.getObject(2))));
                            byRowId.put(rs.getLong(1), r == null ? rows.get(i) : r);
                            i++;
                        }
                    }
                    FILLED.put(m.table, byRowId);
                    filled.add(m.table);
                }
            } catch (SQLException e) {
                throw new IllegalStateException("entity tables of: " + sql + ": " + e.getMessage(), e);
            }
        }
        return filled;
    }

    /** The rows a table shows: {row, parent} pairs (parent null for an entity's own rows). */
    private static List<DynamicObject[]> rowsOf(Mapping m) {
        List<DynamicObject[]> out = new ArrayList<>();
        for (DynamicObject r : Store.rows(m.entity)) {
            if (m.entry == null) {
                out.add(new DynamicObject[] {r, null});
            } else if (r.values().get(m.entry) instanceof DynamicObjectCollection) {
                for (DynamicObject er : (DynamicObjectCollection) r.values().get(m.entry)) {
                    out.add(new DynamicObject[] {er, r});
                }
            }
        }
        return out;
    }

    private static Object value(DynamicObject row, String field) {
        Object v = row.values().get(field);
        if (v == null) {
            for (Map.Entry<String, Object> e : row.values().entrySet()) {
                if (e.getKey().equalsIgnoreCase(field)) {
                    v = e.getValue();
                }
            }
        }
        return v instanceof ILocaleString ? ((ILocaleString) v).getLocaleValue() : Paths.plain(v);
    }

    /** A stored value as the column holds it. */
    private static Object toColumn(Object v, int sqlType) {
        if (v instanceof Boolean) {
            v = ((Boolean) v) ? "1" : "0";
        }
        if (v instanceof DynamicObjectCollection) {
            v = null;
        }
        switch (sqlType) {
            case Types.BIGINT:
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
            case Types.DECIMAL:
            case Types.NUMERIC:
            case Types.DOUBLE:
                // a number never set is stored as zero, as the host's number columns are
                return v == null || Paths.num(v) == null ? BigDecimal.ZERO : Paths.num(v);
            case Types.DATE:
            case Types.TIMESTAMP:
                Date d = v == null ? null : Paths.date(v);
                return d == null ? null : new Timestamp(d.getTime());
            default:
                return v == null ? null : v instanceof Date ? new Timestamp(((Date) v).getTime()) : String.valueOf(v);
        }
    }

    /** After a change: the tables' rows go back into the store as inserts, updates and deletes of its rows. */
    public static void takeBack(Connection c, List<String> tables) {
        synchronized (Store.class) {
            try {
                for (String table : tables) {
                    takeBack(c, index().get(table));
                }
            } catch (SQLException e) {
                throw new IllegalStateException("entity tables: " + e.getMessage(), e);
            }
        }
    }

    private static void takeBack(Connection c, Mapping m) throws SQLException {
        Map<Long, DynamicObject[]> before = FILLED.remove(m.table);
        Map<DynamicObject, Map<String, Object>> changed = new LinkedHashMap<>();
        Set<Long> seen = new java.util.HashSet<>();
        try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery("select _rowid_, * from " + m.table)) {
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                long rowId = rs.getLong(1);
                seen.add(rowId);
                DynamicObject[] r = before.get(rowId);
                if (r == null) {
                    if (!m.side) {
                        inserted(m, rs, md);
                    }
                    continue;
                }
                for (int i = 2; i <= md.getColumnCount(); i++) {
                    String f = m.field(md.getColumnLabel(i).toLowerCase());
                    if (PARENT.equals(f) || "id".equals(f)) {
                        continue;
                    }
                    Object old = r[0].values().get(f);
                    Object now = rs.getObject(i);
                    if (!same(value(r[0], f), now)) {
                        r[0].set(f, toField(r[0], f, old, now));
                        DynamicObject owner = r[1] == null ? r[0] : r[1];
                        Map<String, Object> ch = changed.computeIfAbsent(owner, k -> new LinkedHashMap<>());
                        if (r[1] == null) {
                            ch.put(f, Paths.plain(r[0].values().get(f)));
                        } else {
                            ch.put(m.entry, Store.flat(r[1]).get(m.entry));
                        }
                    }
                }
            }
        }
        for (Map.Entry<Long, DynamicObject[]> e : before.entrySet()) {
            DynamicObject[] r = e.getValue();
            if (seen.contains(e.getKey()) || m.side) {
                continue;
            }
            if (r[1] == null) {
                Store.delete(m.entity, r[0].getPkValue());
            } else {
                r[1].getDynamicObjectCollection(m.entry).remove(r[0]);
                changed.computeIfAbsent(r[1], k -> new LinkedHashMap<>()).put(m.entry, Store.flat(r[1]).get(m.entry));
            }
        }
        for (Map.Entry<DynamicObject, Map<String, Object>> e : changed.entrySet()) {
            Effects.record("update", "entity", m.entity, "id", e.getKey().getPkValue(), "changed", e.getValue());
        }
    }

    /** A row SQL inserted: a new stored row, or a new entry row of its parent. */
    private static void inserted(Mapping m, ResultSet rs, ResultSetMetaData md) throws SQLException {
        DynamicObject parent = null;
        DynamicObject row;
        if (m.entry == null) {
            row = new DynamicObject(EntityMetadataCache.getDataEntityType(m.entity));
        } else {
            for (int i = 2; i <= md.getColumnCount(); i++) {
                if (PARENT.equals(m.field(md.getColumnLabel(i).toLowerCase()))) {
                    parent = Store.findQuiet(m.entity, rs.getObject(i));
                }
            }
            if (parent == null) {
                return;
            }
            row = parent.getDynamicObjectCollection(m.entry).addNew();
        }
        for (int i = 2; i <= md.getColumnCount(); i++) {
            String f = m.field(md.getColumnLabel(i).toLowerCase());
            Object v = rs.getObject(i);
            if (!PARENT.equals(f) && v != null) {
                row.set(f, toField(row, f, null, v));
            }
        }
        if (Paths.isNull(row.getPkValue())) {
            row.set("id", Ids.next());
        }
        if (parent == null) {
            row.getDataEntityState().setFromDatabase(true);
            Store.rows(m.entity).add(row);
            Effects.record("insert", "entity", m.entity, "id", row.getPkValue(), "row", Store.flat(row));
        } else {
            Effects.record("update", "entity", m.entity, "id", parent.getPkValue(), "changed",
                    java.util.Collections.singletonMap(m.entry, Store.flat(parent).get(m.entry)));
        }
    }

    private static boolean same(Object a, Object b) {
        if (Paths.isNull(a) && Paths.isNull(b)) {
            return true;
        }
        if (a instanceof Boolean) {
            a = ((Boolean) a) ? "1" : "0";
        }
        return Paths.equal(a, b);
    }

    /** A column's value as the field holds it: a reference by its stored row, else the kind the field had. */
    private static Object toField(DynamicObject row, String field, Object old, Object v) {
        if (v == null) {
            return null;
        }
        IDataEntityProperty p = row.getDynamicObjectType().getProperty(field);
        if (old instanceof DynamicObject || p instanceof kd.bos.entity.property.BasedataProp) {
            String entity = old instanceof DynamicObject ? ((DynamicObject) old).getDynamicObjectType().getName()
                    : ((kd.bos.entity.property.BasedataProp) p).getBaseEntityId();
            DynamicObject ref = Store.findQuiet(entity, v);
            return ref != null ? ref : v;
        }
        if (old instanceof Boolean || p instanceof kd.bos.entity.property.BooleanProp) {
            return "1".equals(String.valueOf(v)) || "true".equalsIgnoreCase(String.valueOf(v));
        }
        if (old instanceof String || p instanceof kd.bos.entity.property.TextProp) {
            return String.valueOf(v);
        }
        if (old instanceof Long || p instanceof kd.bos.entity.property.LongProp) {
            return Paths.num(v).longValue();
        }
        if (old instanceof Integer || p instanceof kd.bos.entity.property.IntegerProp) {
            return Paths.num(v).intValue();
        }
        if (old instanceof BigDecimal || p instanceof kd.bos.entity.property.DecimalProp) {
            return Paths.num(v);
        }
        if (v instanceof Timestamp) {
            return new Date(((Timestamp) v).getTime());
        }
        return v;
    }
}
