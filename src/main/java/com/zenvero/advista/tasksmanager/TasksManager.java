/*
 * Process-wide singleton holding the background executor; the holder class initialises on the
 * first getInstance call, and JVM class initialisation makes that happen once, even across
 * threads.
 */
package com.zenvero.advista.tasksmanager;

public class TasksManager {

    public static TasksManager getInstance() {
        return TasksManagerHolder.instance;
    }

    public final BackgroundThreadExecutor executor;

    private TasksManager() {
        new MainThreadExecutor();
        this.executor = new BackgroundThreadExecutor();
    }

    public static class TasksManagerHolder {
        public static final TasksManager instance = new TasksManager();

        private TasksManagerHolder() {
        }
    }
}
