package com.ralvatix;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The printer code's worker threads: opening ports and printing run here, off the main thread.
 */
public class ThreadPool {
    private static ThreadPool instance;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    private ThreadPool() {
    }

    public static synchronized ThreadPool getInstantiation() {
        if (instance == null) {
            instance = new ThreadPool();
        }
        return instance;
    }

    public void addTask(Runnable task) {
        executor.execute(task);
    }
}
