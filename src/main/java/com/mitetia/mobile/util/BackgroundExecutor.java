package com.mitetia.mobile.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the app's work off the main thread.
 */
public class BackgroundExecutor {
    private static ExecutorService executor = Executors.newCachedThreadPool();

    public static synchronized void execute(Runnable runnable) {
        executor.execute(runnable);
    }

    /** Interrupts what is running and drops what waits; later work gets a fresh pool. */
    public static synchronized void cancelAll() {
        executor.shutdownNow();
        executor = Executors.newCachedThreadPool();
    }
}
