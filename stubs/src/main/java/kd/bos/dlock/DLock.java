/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/** A named lock held in memory (one per key for the whole process). */
public class DLock implements AutoCloseable {
    /**
     * Locks live in a map of this process, so they exclude only its own threads, whereas the
     * platform's DLock is a distributed lock shared across nodes.
     */
    private static final Map<String, ReentrantLock> LOCKS = new ConcurrentHashMap<>();
    private final String key;
    private final String description;
    private final ReentrantLock lock;

    private DLock(String key, String description) {
        this.key = key;
        this.description = description;
        this.lock = LOCKS.computeIfAbsent(key, k -> new ReentrantLock());
    }

    public static DLock create(String key, String description) {
        return new DLock(key, description);
    }

    public static DLock create(String key) {
        return new DLock(key, key);
    }

    public void lock() {
        lock.lock();
    }

    public boolean tryLock() {
        return lock.tryLock();
    }

    public boolean tryLock(long waitMillis) {
        try {
            return lock.tryLock(waitMillis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    public void unlock() {
        if (lock.isHeldByCurrentThread()) {
            lock.unlock();
        }
    }

    public String getKey() {
        return key;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public void close() {
        while (lock.isHeldByCurrentThread()) {
            lock.unlock();
        }
    }
}
