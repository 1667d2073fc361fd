/* Stand-in for the host platform: the in-memory DataSet that every data set operation computes on. */
package stubhost.expr;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.UUID;

import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * Holds a whole data set in memory as a list of Object[] rows with a cursor that hasNext, next and
 * the iterator share and advance. Every derived operation, such as filter, select, orderBy,
 * distinct, union, join, groupBy, cache or the small select-only executeSql, reads only the rows
 * from the cursor onward and returns a new ListDataSet without moving this one's cursor.
 * Expressions are parsed and evaluated by Expr against ArrayRow views of each row. A
 * non-ListDataSet passed to union or join is consumed through its own next calls, while close only
 * sets a flag and leaves the rows readable.
 */
public class ListDataSet implements DataSet {
    protected final RowMeta meta;
    protected final List<Object[]> rows;
    private int pos;
    private boolean closed;

    public ListDataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    /** Field types inferred from the first non-null value of each column. */
    public static ListDataSet of(List<String> names, List<Object[]> rows) {
        Field[] fields = new Field[names.size()];
        for (int i = 0; i < fields.length; i++) {
            DataType t = DataType.AnyType;
            for (Object[] r : rows) {
                if (i < r.length && r[i] != null) {
                    t = DataType.of(r[i]);
                    break;
                }
            }
            fields[i] = new Field(names.get(i), t);
        }
        List<Object[]> copy = new ArrayList<>(rows.size());
        for (Object[] r : rows) {
            copy.add(Arrays.copyOf(r, fields.length));
        }
        return new ListDataSet(new RowMeta(fields), copy);
    }

    public List<Object[]> rows() {
        return rows;
    }

    public ArrayRow row(int i) {
        return new ArrayRow(meta, rows.get(i));
    }

    private List<Object[]> remaining() {
        return rows.subList(Math.min(pos, rows.size()), rows.size());
    }

    @Override
    public RowMeta getRowMeta() {
        return meta;
    }

    @Override
    public Iterator<Row> iterator() {
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return ListDataSet.this.hasNext();
            }

            @Override
            public Row next() {
                return ListDataSet.this.next();
            }
        };
    }

    @Override
    public boolean hasNext() {
        return pos < rows.size();
    }

    @Override
    public Row next() {
        if (pos >= rows.size()) {
            throw new NoSuchElementException();
        }
        return new ArrayRow(meta, rows.get(pos++));
    }

    @Override
    public void close() {
        closed = true;
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public boolean isEmpty() {
        return remaining().isEmpty();
    }

    @Override
    public DataSet copy() {
        return new ListDataSet(meta, new ArrayList<>(remaining()));
    }

    private static DataType typeOf(List<Object[]> rows, int col, DataType dflt) {
        for (Object[] r : rows) {
            if (r[col] != null) {
                return DataType.of(r[col]);
            }
        }
        return dflt;
    }

    @Override
    public DataSet filter(String expr) {
        return filter(expr, null);
    }

    @Override
    public DataSet filter(String expr, final Map<String, Object> params) {
        Expr e = Expr.parse(expr);
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : remaining()) {
            final ArrayRow row = new ArrayRow(meta, r);
            Expr.Scope s = params == null ? row : name -> {
                if (meta.getFieldIndex(name, false) >= 0) {
                    return row.get(name);
                }
                return Expr.mapScope(params, null).get(name);
            };
            if (e.test(s)) {
                out.add(r);
            }
        }
        return new ListDataSet(meta, out);
    }

    @Override
    public DataSet where(String expr) {
        return filter(expr);
    }

    @Override
    public DataSet select(String fields) {
        List<String> items = Expr.splitTop(fields);
        return select(items.toArray(new String[0]));
    }

    @Override
    public DataSet select(String... fields) {
        List<String> all = new ArrayList<>();
        for (String f : fields) {
            all.addAll(Expr.splitTop(f));
        }
        List<Expr.Item> items = new ArrayList<>();
        for (String f : all) {
            if ("*".equals(f.trim())) {
                for (String n : meta.getFieldNames()) {
                    items.add(Expr.item(n));
                }
            } else {
                items.add(Expr.item(f));
            }
        }
        return project(meta, remaining(), items);
    }

    static ListDataSet project(RowMeta meta, List<Object[]> src, List<Expr.Item> items) {
        List<Object[]> out = new ArrayList<>(src.size());
        for (Object[] r : src) {
            ArrayRow row = new ArrayRow(meta, r);
            Object[] v = new Object[items.size()];
            for (int i = 0; i < v.length; i++) {
                v[i] = items.get(i).expr.eval(row);
            }
            out.add(v);
        }
        Field[] fs = new Field[items.size()];
        for (int i = 0; i < fs.length; i++) {
            Expr.Item it = items.get(i);
            DataType dflt = DataType.AnyType;
            if (it.expr.fieldName() != null && meta.getFieldIndex(it.expr.fieldName(), false) >= 0) {
                dflt = meta.getField(it.expr.fieldName()).getDataType();
            }
            fs[i] = new Field(it.name, dflt == DataType.AnyType ? typeOf(out, i, dflt) : dflt);
        }
        return new ListDataSet(new RowMeta(fs), out);
    }

    @Override
    public DataSet addField(String expr, String alias) {
        return addFields(new String[] {expr}, new String[] {alias});
    }

    @Override
    public DataSet addFields(String[] exprs, String[] aliases) {
        List<Expr.Item> items = new ArrayList<>();
        for (String n : meta.getFieldNames()) {
            items.add(Expr.item(n));
        }
        for (int i = 0; i < exprs.length; i++) {
            String alias = aliases == null || aliases[i] == null ? exprs[i] : aliases[i];
            Expr e = Expr.parse(exprs[i]);
            items.add(new Expr.Item(e, alias));
        }
        return project(meta, remaining(), items);
    }

    @Override
    public DataSet addNullField(String... fields) {
        Field[] fs = Arrays.copyOf(meta.getFields(), meta.getFieldCount() + fields.length);
        for (int i = 0; i < fields.length; i++) {
            fs[meta.getFieldCount() + i] = new Field(fields[i], DataType.AnyType);
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : remaining()) {
            out.add(Arrays.copyOf(r, fs.length));
        }
        return new ListDataSet(new RowMeta(fs), out);
    }

    @Override
    public DataSet removeFields(String... fields) {
        Set<String> drop = new HashSet<>();
        for (String f : fields) {
            drop.add(f.toLowerCase(Locale.ROOT));
        }
        List<String> keep = new ArrayList<>();
        for (String n : meta.getFieldNames()) {
            if (!drop.contains(n.toLowerCase(Locale.ROOT))) {
                keep.add(n);
            }
        }
        return select(keep.toArray(new String[0]));
    }

    @Override
    public GroupbyDataSet groupBy(String... fields) {
        return new GroupbyDataSet(this.copyRows(), fields == null ? new String[0] : fields);
    }

    @Override
    public GroupbyDataSet groupBy() {
        return groupBy(new String[0]);
    }

    private ListDataSet copyRows() {
        return new ListDataSet(meta, new ArrayList<>(remaining()));
    }

    @Override
    public JoinDataSet join(DataSet other) {
        return join(other, JoinType.INNER);
    }

    @Override
    public JoinDataSet join(DataSet other, JoinType type) {
        return new JoinDataSet(copyRows(), materialize(other), type);
    }

    @Override
    public JoinDataSet leftJoin(DataSet other) {
        return join(other, JoinType.LEFT);
    }

    /** The remaining rows of any DataSet as a ListDataSet. */
    public static ListDataSet materialize(DataSet ds) {
        if (ds instanceof ListDataSet) {
            return ((ListDataSet) ds).copyRows();
        }
        List<Object[]> out = new ArrayList<>();
        int n = ds.getRowMeta().getFieldCount();
        while (ds.hasNext()) {
            Row r = ds.next();
            Object[] v = new Object[n];
            for (int i = 0; i < n; i++) {
                v[i] = r.get(i);
            }
            out.add(v);
        }
        return new ListDataSet(ds.getRowMeta(), out);
    }

    @Override
    public DataSet union(DataSet other) {
        return union(new DataSet[] {other});
    }

    @Override
    public DataSet union(DataSet... others) {
        List<Object[]> out = new ArrayList<>(remaining());
        for (DataSet o : others) {
            ListDataSet m = materialize(o);
            if (m.meta.getFieldCount() != meta.getFieldCount()) {
                throw new IllegalArgumentException("union of data sets with different field counts: " + meta + " / " + m.meta);
            }
            out.addAll(m.rows);
        }
        return new ListDataSet(meta, out);
    }

    @Override
    public DataSet orderBy(String... fields) {
        List<String> all = new ArrayList<>();
        for (String f : fields) {
            all.addAll(Expr.splitTop(f));
        }
        final List<Expr> exprs = new ArrayList<>();
        final List<Boolean> desc = new ArrayList<>();
        for (String f : all) {
            String t = f.trim();
            String low = t.toLowerCase(Locale.ROOT);
            boolean d = false;
            if (low.endsWith(" desc")) {
                d = true;
                t = t.substring(0, t.length() - 5);
            } else if (low.endsWith(" asc")) {
                t = t.substring(0, t.length() - 4);
            }
            exprs.add(Expr.parse(t));
            desc.add(d);
        }
        List<Object[]> out = new ArrayList<>(remaining());
        final Map<Object[], Object[]> keys = new java.util.IdentityHashMap<>();
        for (Object[] r : out) {
            ArrayRow row = new ArrayRow(meta, r);
            Object[] k = new Object[exprs.size()];
            for (int i = 0; i < k.length; i++) {
                k[i] = exprs.get(i).eval(row);
            }
            keys.put(r, k);
        }
        Collections.sort(out, new Comparator<Object[]>() {
            @Override
            public int compare(Object[] a, Object[] b) {
                Object[] ka = keys.get(a);
                Object[] kb = keys.get(b);
                for (int i = 0; i < ka.length; i++) {
                    int c = Values.compare(ka[i], kb[i]);
                    if (c != 0) {
                        return desc.get(i) ? -c : c;
                    }
                }
                return 0;
            }
        });
        return new ListDataSet(meta, out);
    }

    @Override
    public DataSet distinct() {
        Map<List<Object>, Object[]> seen = new LinkedHashMap<>();
        for (Object[] r : remaining()) {
            List<Object> k = new ArrayList<>();
            for (Object o : r) {
                k.add(Values.key(o));
            }
            seen.putIfAbsent(k, r);
        }
        return new ListDataSet(meta, new ArrayList<>(seen.values()));
    }

    @Override
    public DataSet top(int n) {
        List<Object[]> rem = remaining();
        return new ListDataSet(meta, new ArrayList<>(rem.subList(0, Math.min(Math.max(n, 0), rem.size()))));
    }

    @Override
    public DataSet range(int from, int length) {
        List<Object[]> rem = remaining();
        int a = Math.min(Math.max(from, 0), rem.size());
        int b = Math.min(a + Math.max(length, 0), rem.size());
        return new ListDataSet(meta, new ArrayList<>(rem.subList(a, b)));
    }

    @Override
    public int count(String field, boolean distinct) {
        List<Object[]> rem = remaining();
        if (!distinct) {
            return rem.size();
        }
        int i = meta.getFieldIndex(field);
        Set<Object> seen = new HashSet<>();
        for (Object[] r : rem) {
            seen.add(Values.key(r[i]));
        }
        return seen.size();
    }

    /** "select items [from x] [where cond] [group by ...] [order by ...]" over this data set's rows. */
    @Override
    public DataSet executeSql(String sql) {
        String s = sql.trim();
        String low = s.toLowerCase(Locale.ROOT);
        if (!low.startsWith("select ")) {
            throw new IllegalArgumentException("only select is supported: " + sql);
        }
        String body = s.substring(7);
        String where = null;
        String groupBy = null;
        String orderBy = null;
        int ob = indexOfKeyword(body, "order by");
        if (ob >= 0) {
            orderBy = body.substring(ob + 8);
            body = body.substring(0, ob);
        }
        int gb = indexOfKeyword(body, "group by");
        if (gb >= 0) {
            groupBy = body.substring(gb + 8);
            body = body.substring(0, gb);
        }
        int wh = indexOfKeyword(body, "where");
        if (wh >= 0) {
            where = body.substring(wh + 5);
            body = body.substring(0, wh);
        }
        int fr = indexOfKeyword(body, "from");
        if (fr >= 0) {
            body = body.substring(0, fr);
        }
        ListDataSet src = where == null ? copyRows() : (ListDataSet) filter(where);
        List<Expr.Item> items = new ArrayList<>();
        for (String it : Expr.splitTop(body)) {
            items.add(Expr.item(it));
        }
        boolean agg = groupBy != null || body.toLowerCase(Locale.ROOT).matches("(?s).*\\b(sum|count|max|min|avg)\\s*\\(.*");
        DataSet result;
        if (!agg) {
            result = project(meta, src.rows, items);
        } else {
            List<Expr> keys = new ArrayList<>();
            if (groupBy != null) {
                for (String k : Expr.splitTop(groupBy)) {
                    keys.add(Expr.parse(k));
                }
            }
            Map<List<Object>, List<Expr.Scope>> groups = new LinkedHashMap<>();
            for (Object[] r : src.rows) {
                ArrayRow row = new ArrayRow(meta, r);
                List<Object> k = new ArrayList<>();
                for (Expr e : keys) {
                    k.add(Values.key(e.eval(row)));
                }
                groups.computeIfAbsent(k, x -> new ArrayList<>()).add(row);
            }
            if (groups.isEmpty() && keys.isEmpty()) {
                groups.put(Collections.emptyList(), new ArrayList<>());
            }
            List<Object[]> out = new ArrayList<>();
            for (final List<Expr.Scope> g : groups.values()) {
                Expr.Scope gs = new Expr.Scope() {
                    @Override
                    public Object get(String name) {
                        if (g.isEmpty()) {
                            return null;
                        }
                        return g.get(0).get(name);
                    }

                    @Override
                    public List<Expr.Scope> group() {
                        return g;
                    }
                };
                Object[] v = new Object[items.size()];
                for (int i = 0; i < v.length; i++) {
                    v[i] = items.get(i).expr.eval(gs);
                }
                out.add(v);
            }
            Field[] fs = new Field[items.size()];
            for (int i = 0; i < fs.length; i++) {
                fs[i] = new Field(items.get(i).name, typeOf(out, i, DataType.AnyType));
            }
            result = new ListDataSet(new RowMeta(fs), out);
        }
        if (orderBy != null) {
            result = result.orderBy(orderBy);
        }
        return result;
    }

    private static int indexOfKeyword(String s, String kw) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?i)\\b" + kw.replace(" ", "\\s+") + "\\b").matcher(s);
        int depth = 0;
        int last = 0;
        while (m.find()) {
            for (int i = last; i < m.start(); i++) {
                char c = s.charAt(i);
                if (c == '(') {
                    depth++;
                } else if (c == ')') {
                    depth--;
                }
            }
            last = m.start();
            if (depth == 0) {
                return m.start();
            }
        }
        return -1;
    }

    @Override
    public CachedDataSet cache(CacheHint hint) {
        String id = UUID.randomUUID().toString();
        CachedDataSet c = new CachedDataSet(id, meta, new ArrayList<>(remaining()));
        CachedDataSet.register(c);
        return c;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder(Arrays.toString(meta.getFieldNames()));
        for (Object[] r : rows) {
            b.append('\n').append(Arrays.toString(r));
        }
        return b.toString();
    }
}
