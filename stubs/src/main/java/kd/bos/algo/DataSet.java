/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.algo;

import java.util.Iterator;
import java.util.Map;

/** Rows with a RowMeta; every operation returns a new data set computed on the rows. */
public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {
    RowMeta getRowMeta();

    @Override
    Iterator<Row> iterator();

    @Override
    boolean hasNext();

    @Override
    Row next();

    @Override
    void close();

    boolean isEmpty();

    DataSet copy();

    DataSet filter(String expr);

    DataSet filter(String expr, Map<String, Object> params);

    DataSet where(String expr);

    DataSet select(String fields);

    DataSet select(String... fields);

    DataSet addField(String expr, String alias);

    DataSet addFields(String[] exprs, String[] aliases);

    DataSet addNullField(String... fields);

    DataSet removeFields(String... fields);

    GroupbyDataSet groupBy(String... fields);

    GroupbyDataSet groupBy();

    JoinDataSet join(DataSet other);

    JoinDataSet join(DataSet other, JoinType type);

    JoinDataSet leftJoin(DataSet other);

    DataSet union(DataSet other);

    DataSet union(DataSet... others);

    DataSet orderBy(String... fields);

    DataSet distinct();

    DataSet top(int n);

    DataSet range(int from, int length);

    int count(String field, boolean distinct);

    DataSet executeSql(String sql);

    CachedDataSet cache(CacheHint hint);
}
