/* Stand-in for the host platform: a DataSet row backed by an array. */
package stubhost.expr;

import java.util.Arrays;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public final class ArrayRow implements Row, Expr.Scope {
    private final RowMeta meta;
    private final Object[] values;

    public ArrayRow(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    @Override
    public RowMeta getRowMeta() {
        return meta;
    }

    @Override
    public Object get(int index) {
        return values[index];
    }

    public Object[] values() {
        return values;
    }

    /** Scope lookup: the field by name, else a field named by the last part of a dotted path. */
    @Override
    public Object get(String name) {
        int i = meta.getFieldIndex(name, false);
        if (i < 0) {
            throw new IllegalArgumentException("field " + name + " not found in " + Arrays.toString(meta.getFieldNames()));
        }
        return values[i];
    }

    @Override
    public String toString() {
        return Arrays.toString(values);
    }
}
