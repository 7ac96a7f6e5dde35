/*
 * Thin wrapper over android.util.Log. Every debug-level method funnels into the same
 * Constant.debugEnabled check, which is read on each call, so turning the flag on or off takes
 * effect at once. The error and warning methods pass straight through.
 */
package com.zenvero.advista.log;

import android.util.Log;

import com.zenvero.advista.ut.Constant;

/**
 * Console log of the SDK. Debug lines (d, debug, log, logMessage, info) are printed only while
 * Constant.debugEnabled is on; errors and warnings always are.
 */
public class ALog {
    /**
     * Default tag for callers; the methods here always log under the tag they are given.
     */
    public static final String TAG = "ADVISTA";

    public static void d(String tag, String msg) {
        if (Constant.debugEnabled) {
            Log.d(tag, msg);
        }
    }

    public static void debug(String tag, String msg) {
        d(tag, msg);
    }

    /**
     * This overload checks the flag itself because d has no Throwable form.
     */
    public static void debug(String tag, String msg, Throwable tr) {
        if (Constant.debugEnabled) {
            Log.d(tag, msg, tr);
        }
    }

    public static void log(String tag, String msg) {
        d(tag, msg);
    }

    public static void logMessage(String tag, String msg) {
        d(tag, msg);
    }

    /**
     * Logs at info level but is gated by the same flag as the debug methods.
     */
    public static void info(String tag, String msg) {
        if (Constant.debugEnabled) {
            Log.i(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void error(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }
}
