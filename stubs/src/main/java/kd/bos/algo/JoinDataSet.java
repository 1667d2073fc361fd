/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import stubhost.expr.ArrayRow;
import stubhost.expr.Expr;
import stubhost.expr.ListDataSet;
import stubhost.expr.Values;

/** A join of two data sets on equal key pairs; select picks the output fields; finish() computes. */
public class JoinDataSet {
    private final ListDataSet left;
    private final ListDataSet right;
    private final JoinType type;
    private final List<String[]> on = new ArrayList<>();
    private String[] leftFields;
    private String[] rightFields;
    private String[] mixedFields;

    public JoinDataSet(ListDataSet left, ListDataSet right, JoinType type) {
        this.left = left;
        this.right = right;
        this.type = type == null ? JoinType.INNER : type;
    }

    public JoinDataSet on(String leftField, String rightField) {
        on.add(new String[] {leftField.trim(), rightField.trim()});
        return this;
    }

    /** Output fields looked up in the left data set first, then the right one. */
    public JoinDataSet select(String[] fields) {
        this.mixedFields = fields;
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftFields = leftFields;
        this.rightFields = rightFields;
        return this;
    }

    private boolean matches(Object[] l, Object[] r, int[] li, int[] ri) {
        for (int k = 0; k < li.length; k++) {
            Object a = l[li[k]];
            Object b = r[ri[k]];
            if (a == null || b == null || !Values.key(a).equals(Values.key(b)) && !Values.eq(a, b)) {
                return false;
            }
        }
        return true;
    }

    public DataSet finish() {
        RowMeta lm = left.getRowMeta();
        RowMeta rm = right.getRowMeta();
        int[] li = new int[on.size()];
        int[] ri = new int[on.size()];
        for (int k = 0; k < on.size(); k++) {
            li[k] = lm.getFieldIndex(on.get(k)[0]);
            ri[k] = rm.getFieldIndex(on.get(k)[1]);
        }
        List<Object[][]> pairs = new ArrayList<>();
        Set<Integer> rightUsed = new HashSet<>();
        Object[] nullLeft = new Object[lm.getFieldCount()];
        Object[] nullRight = new Object[rm.getFieldCount()];
        for (Object[] l : left.rows()) {
            boolean hit = false;
            for (int j = 0; j < right.rows().size(); j++) {
                Object[] r = right.rows().get(j);
                if (type == JoinType.CROSS || matches(l, r, li, ri)) {
                    pairs.add(new Object[][] {l, r});
                    rightUsed.add(j);
                    hit = true;
                }
            }
            if (!hit && (type == JoinType.LEFT || type == JoinType.FULL)) {
                pairs.add(new Object[][] {l, nullRight});
            }
        }
        if (type == JoinType.RIGHT || type == JoinType.FULL) {
            for (int j = 0; j < right.rows().size(); j++) {
                if (!rightUsed.contains(j)) {
                    pairs.add(new Object[][] {nullLeft, right.rows().get(j)});
                }
            }
        }
        // output columns: {side(0 left,1 right,2 both), Expr, name}
        List<Object[]> cols = new ArrayList<>();
        if (leftFields == null && rightFields == null && mixedFields == null) {
            Set<String> names = new HashSet<>();
            for (String n : lm.getFieldNames()) {
                cols.add(new Object[] {0, Expr.parse(n), n});
                names.add(n.toLowerCase());
            }
            for (String n : rm.getFieldNames()) {
                if (names.add(n.toLowerCase())) {
                    cols.add(new Object[] {1, Expr.parse(n), n});
                }
            }
        } else {
            if (leftFields != null) {
                for (String f : leftFields) {
                    Expr.Item it = Expr.item(f);
                    cols.add(new Object[] {0, it.expr, it.name});
                }
            }
            if (rightFields != null) {
                for (String f : rightFields) {
                    Expr.Item it = Expr.item(f);
                    cols.add(new Object[] {1, it.expr, it.name});
                }
            }
            if (mixedFields != null) {
                for (String f : mixedFields) {
                    Expr.Item it = Expr.item(f);
                    cols.add(new Object[] {2, it.expr, it.name});
                }
            }
        }
        List<Object[]> out = new ArrayList<>(pairs.size());
        for (Object[][] p : pairs) {
            final ArrayRow lr = new ArrayRow(lm, p[0]);
            final ArrayRow rr = new ArrayRow(rm, p[1]);
            Expr.Scope both = name -> lm.getFieldIndex(name, false) >= 0 ? lr.get(name) : rr.get(name);
            Object[] v = new Object[cols.size()];
            for (int i = 0; i < v.length; i++) {
                Object[] c = cols.get(i);
                int side = (Integer) c[0];
                Expr.Scope s = side == 0 ? lr : side == 1 ? rr : both;
                v[i] = ((Expr) c[1]).eval(s);
            }
            out.add(v);
        }
        Field[] fs = new Field[cols.size()];
        for (int i = 0; i < fs.length; i++) {
            Object[] c = cols.get(i);
            Expr e = (Expr) c[1];
            int side = (Integer) c[0];
            DataType t = DataType.AnyType;
            if (e.fieldName() != null) {
                RowMeta m = side == 1 ? rm : (side == 0 || lm.getFieldIndex(e.fieldName(), false) >= 0) ? lm : rm;
                Field f = m.getField(e.fieldName());
                if (f != null) {
                    t = f.getDataType();
                }
            }
            if (t == DataType.AnyType) {
                for (Object[] r : out) {
                    if (r[i] != null) {
                        t = DataType.of(r[i]);
                        break;
                    }
                }
            }
            fs[i] = new Field((String) c[2], t);
        }
        return new ListDataSet(new RowMeta(fs), out);
    }

    @Override
    public String toString() {
        return "join " + type + " on " + Arrays.deepToString(on.toArray());
    }
}
