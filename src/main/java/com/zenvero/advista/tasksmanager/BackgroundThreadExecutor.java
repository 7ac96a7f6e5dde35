/*
 * Runs submitted tasks one at a time, in posting order, on a dedicated HandlerThread whose looper
 * backs the handler.
 */
package com.zenvero.advista.tasksmanager;

import android.os.Handler;
import android.os.HandlerThread;

public class BackgroundThreadExecutor implements CancellableExecutor {
    public final Handler handler;
    public boolean ready = false;

    public BackgroundThreadExecutor() {
        HandlerThread thread = new HandlerThread("BackgroundThread");
        thread.start();
        this.handler = new Handler(thread.getLooper());
        ready = true;
    }

    @Override
    public final void execute(Runnable task) {
        // Tasks passed in while ready is false are dropped without notice.
        if (ready) {
            handler.post(task);
        }
    }
}
