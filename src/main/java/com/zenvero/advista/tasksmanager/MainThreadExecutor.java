package com.zenvero.advista.tasksmanager;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs tasks on the main thread, in posting order.
 */
public class MainThreadExecutor implements CancellableExecutor {
    public final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public final void execute(Runnable task) {
        handler.post(task);
    }
}
