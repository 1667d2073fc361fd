/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.algo;

public class Algo {
    private final String algoKey;

    protected Algo(String algoKey) {
        this.algoKey = algoKey;
    }

    public static Algo create(String algoKey) {
        return new Algo(algoKey);
    }

    public static AlgoContext newContext() {
        return new AlgoContext();
    }

    public static CachedDataSet getCacheDataSet(String cacheId) {
        return CachedDataSet.lookup(cacheId);
    }

    public String getAlgoKey() {
        return algoKey;
    }

    public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
        return new DataSetBuilder(rowMeta);
    }
}
