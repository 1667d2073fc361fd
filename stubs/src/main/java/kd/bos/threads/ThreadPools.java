/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Named pools on java executors; the runner can wait until every task handed to them has run. */
public class ThreadPools {
    private static final AtomicInteger PENDING = new AtomicInteger();
    private static final Object IDLE = new Object();

    public static ThreadPool newFixedThreadPool(String name, int size) {
        return new ThreadPool(name, newTracked(name, size, size, new LinkedBlockingQueue<Runnable>()));
    }

    public static ExecutorService newCachedExecutorService(String name, int coreSize, int maxSize) {
        return newTracked(name, coreSize, Math.max(coreSize, maxSize), new LinkedBlockingQueue<Runnable>());
    }

    public static ExecutorService newCachedExecutorService(String name, int maxSize) {
        return newTracked(name, 0, Math.max(1, maxSize), new SynchronousQueue<Runnable>());
    }

    public static void executeOnce(String name, Runnable task) {
        newFixedThreadPool(name, 1).execute(task);
    }

    /** Waits (up to the timeout) until every task handed to a pool has finished; true when idle. */
    public static boolean awaitIdle(long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (IDLE) {
            while (PENDING.get() > 0) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                try {
                    IDLE.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
        }
        return true;
    }

    static ExecutorService newTracked(final String name, int core, int max, java.util.concurrent.BlockingQueue<Runnable> queue) {
        final AtomicInteger seq = new AtomicInteger();
        ThreadFactory factory = r -> {
            Thread t = new Thread(r, name + "-" + seq.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
        return new ThreadPoolExecutor(core, max, 60L, TimeUnit.SECONDS, queue, factory) {
            @Override
            public void execute(final Runnable command) {
                PENDING.incrementAndGet();
                try {
                    super.execute(() -> {
                        try {
                            command.run();
                        } catch (RuntimeException | Error e) {
                            System.err.println("[ERROR] " + name + " - task failed: " + e);
                            e.printStackTrace();
                            throw e;
                        } finally {
                            done();
                        }
                    });
                } catch (RuntimeException e) {
                    done();
                    throw e;
                }
            }
        };
    }

    private static void done() {
        if (PENDING.decrementAndGet() <= 0) {
            synchronized (IDLE) {
                IDLE.notifyAll();
            }
        }
    }
}
