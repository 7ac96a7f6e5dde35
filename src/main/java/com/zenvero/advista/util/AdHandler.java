package com.zenvero.advista.util;

import android.content.Context;
import android.os.Handler;

/**
 * Handler on the main looper of the given context, for the ads' timers and callbacks.
 */
public class AdHandler extends Handler {
    public AdHandler(Context context) {
        super(context.getMainLooper());
    }
}
