/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.ext.fi.thread;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

/** Runs a task on the pool kept for its task type. */
public class ThreadService {
    private static final Map<TaskType, ThreadPool> POOLS = new ConcurrentHashMap<>();

    public static void execute(Runnable task, TaskType type) {
        POOLS.computeIfAbsent(type, t -> ThreadPools.newFixedThreadPool("fi-" + t.name(), 2)).execute(task);
    }
}
