package com.zenvero.advista.util;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Stack-trace text and the body of the log service.
 */
public class Utils {
    /**
     * The whole trace with its causes, as printStackTrace writes it.
     */
    public static String getStackTrace(Throwable e) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    public static String getStackTraceString(Throwable e) {
        return Log.getStackTraceString(e);
    }

    /**
     * Wraps records (JSON objects, comma separated) into the log service's batch: {"__logs__":[...]}.
     */
    public static String encode(String records) {
        return "{\"__logs__\":[" + records + "]}";
    }
}
