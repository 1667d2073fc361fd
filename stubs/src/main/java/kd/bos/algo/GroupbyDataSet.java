/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubhost.expr.ArrayRow;
import stubhost.expr.Expr;
import stubhost.expr.ListDataSet;
import stubhost.expr.Values;

/** Groups rows by key fields; each aggregate call adds one output column; finish() computes. */
public class GroupbyDataSet {
    private final ListDataSet source;
    private final String[] keys;
    private final List<Object[]> aggs = new ArrayList<>(); // {kind, Expr or null, alias, CustomAggFunction or separator}

    public GroupbyDataSet(ListDataSet source, String[] keys) {
        this.source = source;
        this.keys = keys;
    }

    private GroupbyDataSet add(String kind, String expr, String alias, Object extra) {
        aggs.add(new Object[] {kind, expr == null ? null : Expr.parse(expr), alias == null ? expr : alias, extra});
        return this;
    }

    public GroupbyDataSet sum(String field) {
        return add("sum", field, field, null);
    }

    public GroupbyDataSet sum(String field, String alias) {
        return add("sum", field, alias, null);
    }

    public GroupbyDataSet max(String field) {
        return add("max", field, field, null);
    }

    public GroupbyDataSet max(String field, String alias) {
        return add("max", field, alias, null);
    }

    public GroupbyDataSet min(String field) {
        return add("min", field, field, null);
    }

    public GroupbyDataSet min(String field, String alias) {
        return add("min", field, alias, null);
    }

    public GroupbyDataSet avg(String field) {
        return add("avg", field, field, null);
    }

    public GroupbyDataSet avg(String field, String alias) {
        return add("avg", field, alias, null);
    }

    /** Number of rows in the group, named "count". */
    public GroupbyDataSet count() {
        return add("countall", null, "count", null);
    }

    /** Number of rows in the group, under the given alias. */
    public GroupbyDataSet count(String alias) {
        return add("countall", null, alias, null);
    }

    public GroupbyDataSet count(String field, String alias) {
        return add("count", field, alias, null);
    }

    public GroupbyDataSet groupConcat(String field, String alias, String separator) {
        return add("concat", field, alias, separator);
    }

    public GroupbyDataSet agg(CustomAggFunction<?> function, String field, String alias) {
        return add("custom", field, alias, function);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public DataSet finish() {
        RowMeta meta = source.getRowMeta();
        int[] keyIdx = new int[keys.length];
        for (int i = 0; i < keys.length; i++) {
            keyIdx[i] = meta.getFieldIndex(keys[i].trim());
        }
        Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
        for (Object[] r : source.rows()) {
            List<Object> k = new ArrayList<>(keys.length);
            for (int i : keyIdx) {
                k.add(Values.key(r[i]));
            }
            groups.computeIfAbsent(k, x -> new ArrayList<>()).add(r);
        }
        List<Object[]> out = new ArrayList<>();
        for (List<Object[]> g : groups.values()) {
            Object[] v = new Object[keys.length + aggs.size()];
            for (int i = 0; i < keyIdx.length; i++) {
                v[i] = g.get(0)[keyIdx[i]];
            }
            for (int a = 0; a < aggs.size(); a++) {
                Object[] spec = aggs.get(a);
                String kind = (String) spec[0];
                Expr e = (Expr) spec[1];
                if ("countall".equals(kind)) {
                    v[keys.length + a] = (long) g.size();
                    continue;
                }
                List<Object> vals = new ArrayList<>();
                for (Object[] r : g) {
                    Object x = e.eval(new ArrayRow(meta, r));
                    if (x != null || "custom".equals(kind)) {
                        vals.add(x);
                    }
                }
                Object res;
                if ("custom".equals(kind)) {
                    CustomAggFunction f = (CustomAggFunction) spec[3];
                    Object acc = f.newAggValue();
                    for (Object x : vals) {
                        acc = f.addValue(acc, x);
                    }
                    res = f.getResult(acc);
                } else if ("concat".equals(kind)) {
                    StringBuilder b = new StringBuilder();
                    for (Object x : vals) {
                        if (b.length() > 0) {
                            b.append(spec[3]);
                        }
                        b.append(Values.toStr(x));
                    }
                    res = b.toString();
                } else {
                    res = Expr.Aggs.compute(kind, vals);
                }
                v[keys.length + a] = res;
            }
            out.add(v);
        }
        Field[] fs = new Field[keys.length + aggs.size()];
        for (int i = 0; i < keyIdx.length; i++) {
            fs[i] = meta.getField(keyIdx[i]);
        }
        for (int a = 0; a < aggs.size(); a++) {
            Object[] spec = aggs.get(a);
            DataType t;
            String kind = (String) spec[0];
            if (kind.startsWith("count")) {
                t = DataType.LongType;
            } else if ("custom".equals(kind)) {
                t = ((CustomAggFunction<?>) spec[3]).getResultType();
            } else if ("concat".equals(kind)) {
                t = DataType.StringType;
            } else {
                t = DataType.AnyType;
                for (Object[] r : out) {
                    if (r[keys.length + a] != null) {
                        t = DataType.of(r[keys.length + a]);
                        break;
                    }
                }
            }
            fs[keys.length + a] = new Field((String) spec[2], t);
        }
        return new ListDataSet(new RowMeta(fs), out);
    }
}
