/*
 * Shares one cached thread pool, which hands each task to an idle thread or starts a new one, so
 * tasks passed to run never wait behind each other.
 */
package com.jalnoren.managers;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs tasks on the background threads of one shared executor.
 */
public class ThreadManager {

    private static final ThreadManager instance = new ThreadManager();
    private final ExecutorService executor = Executors.newCachedThreadPool();

    private ThreadManager() {
    }

    public static ThreadManager getInstance() {
        return instance;
    }

    public void run(Runnable task) {
        executor.execute(task);
    }
}
