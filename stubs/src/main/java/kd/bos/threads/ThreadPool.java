/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public class ThreadPool {
    private final String name;
    private final ExecutorService executor;

    ThreadPool(String name, ExecutorService executor) {
        this.name = name;
        this.executor = executor;
    }

    public String getName() {
        return name;
    }

    public void execute(Runnable task) {
        executor.execute(task);
    }

    public Future<?> submit(Runnable task) {
        return executor.submit(task);
    }

    public <T> Future<T> submit(Callable<T> task) {
        return executor.submit(task);
    }

    public void close() {
        executor.shutdown();
    }
}
