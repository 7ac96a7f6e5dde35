package com.zenvero.advista.tasksmanager;

/**
 * Runs posted tasks on the executor's own thread.
 */
public interface CancellableExecutor {
    void execute(Runnable task);
}
