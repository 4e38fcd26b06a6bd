/*
 * Creates daemon threads and fixed-size pools of them, so none of these threads keeps the JVM
 * running. Pools name their threads after a prefix through a shared factory.
 */
package io.proton.common.util;

import io.proton.shaded.com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

public final class ThreadPools {

    private ThreadPools() {
    }

    /**
     * Returns a daemon thread that is not started yet; handler may be null.
     */
    public static Thread newDaemonThread(String name, Runnable r, Thread.UncaughtExceptionHandler handler) {
        Thread t = new Thread(r, name);
        // Daemon threads don't block JVM exit, so work still running on them may be cut off.
        t.setDaemon(true);
        if (handler != null) {
            t.setUncaughtExceptionHandler(handler);
        }
        return t;
    }

    public static ThreadFactory newDaemonThreadFactory(String prefix) {
        // Threads are named prefix-0, prefix-1 and so on.
        return new ThreadFactoryBuilder().setDaemon(true).setNameFormat(prefix + "-%d").build();
    }

    public static ExecutorService newWorkerPool(String prefix, int threads) {
        // Uses a fixed number of threads, and extra tasks wait in the pool's unbounded queue.
        return Executors.newFixedThreadPool(threads, newDaemonThreadFactory(prefix));
    }

    public static ScheduledExecutorService newScheduleWorkerPool(String prefix, int threads) {
        return Executors.newScheduledThreadPool(threads, newDaemonThreadFactory(prefix));
    }
}
