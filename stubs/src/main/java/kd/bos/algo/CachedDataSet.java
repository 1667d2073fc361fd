/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import stubhost.expr.ArrayRow;

/** Rows kept under a cache id, read page by page. */
public class CachedDataSet implements AutoCloseable {
    private static final Map<String, CachedDataSet> CACHE = new ConcurrentHashMap<>();

    private final String cacheId;
    private final RowMeta meta;
    private final List<Object[]> rows;

    public CachedDataSet(String cacheId, RowMeta meta, List<Object[]> rows) {
        this.cacheId = cacheId;
        this.meta = meta;
        this.rows = rows;
    }

    public static void register(CachedDataSet c) {
        CACHE.put(c.cacheId, c);
    }

    public static CachedDataSet lookup(String cacheId) {
        CachedDataSet c = CACHE.get(cacheId);
        if (c == null) {
            throw new IllegalStateException("cached data set " + cacheId + " not found");
        }
        return c;
    }

    public String getCacheId() {
        return cacheId;
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    public int getRowCount() {
        return rows.size();
    }

    /** Up to limit rows from the 0-based start. */
    public List<Row> getList(int start, int limit) {
        List<Row> out = new ArrayList<>();
        for (int i = Math.max(start, 0); i < rows.size() && out.size() < limit; i++) {
            out.add(new ArrayRow(meta, rows.get(i)));
        }
        return out;
    }

    @Override
    public void close() {
        CACHE.remove(cacheId);
    }
}
