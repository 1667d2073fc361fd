/* Stand-in for the host platform: the one id generator behind DB.genLongId and the data store. */
package stubhost;

import java.util.concurrent.atomic.AtomicLong;

public final class Ids {
    private static final AtomicLong NEXT = new AtomicLong(1_000_000L);

    private Ids() {
    }

    public static long next() {
        return NEXT.incrementAndGet();
    }

    /** Keeps generated ids above ids that a scenario loads. */
    public static void seen(long id) {
        NEXT.accumulateAndGet(id, Math::max);
    }
}
