/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubhost.expr.ListDataSet;

public class DataSetBuilder {
    private final RowMeta meta;
    private final List<Object[]> rows = new ArrayList<>();

    public DataSetBuilder(RowMeta meta) {
        this.meta = meta;
    }

    public DataSetBuilder append(Object[] values) {
        rows.add(Arrays.copyOf(values, meta.getFieldCount()));
        return this;
    }

    public DataSet build() {
        return new ListDataSet(meta, new ArrayList<>(rows));
    }
}
