/*
 * When an uncaught exception's stack trace mentions the com.zenvero.advista package and a context
 * is set, builds a JSON crash report of app and device details plus the trace, posts it through
 * LogPost, and waits up to one second for a reply. Then it hands the exception to the saved
 * default handler, or kills the process if there is none. A CountDownLatch links the wait to the
 * report: the anonymous LogPost's onResponse or a failure while building or sending releases it
 * early.
 */
package com.zenvero.advista;

import android.content.Context;
import android.os.Build;
import android.os.Process;

import com.zenvero.advista.log.ALog;
import com.zenvero.advista.net.HTTPResponse;
import com.zenvero.advista.net.LogPost;
import com.zenvero.advista.ut.Constant;
import com.zenvero.advista.util.DeviceUtils;
import com.zenvero.advista.util.Utils;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class AdvistaCrashHandler implements Thread.UncaughtExceptionHandler{
    /**
     * Single shared handler; context and defaultHandler are read only when non-null.
     */
    public static final AdvistaCrashHandler instance = new AdvistaCrashHandler();
    public Context context;
    public Thread.UncaughtExceptionHandler defaultHandler;

    /**
     * Reinstalls the saved handler only while this object is still the installed default, so a
     * handler that other code installed later is left in place.
     */
    public final synchronized void restoreDefaultHandler() {
        if (Thread.getDefaultUncaughtExceptionHandler() == this && defaultHandler != null) {
            Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
        }
    }

    @Override
    public final void uncaughtException(Thread t, Throwable e) {
        e.printStackTrace();
        String errorInfo = Utils.getStackTrace(e);
        // Count of one: the first countDown, from either onResponse or the catch block, ends the
        // await.
        final CountDownLatch latch = new CountDownLatch(1);
        // Crashes whose trace text lacks the package name skip reporting and go straight to the
        // chaining step at the end.
        if (errorInfo.contains("com.zenvero.advista")) {
            if (context != null) {
                try {
                    final JSONObject params = new JSONObject();
                    params.put("appid", DeviceUtils.getValue("appid"));
                    params.put("androidId", DeviceUtils.getAndroidId(context));
                    params.put("apppackage", context.getPackageName());
                    params.put("sdkver", "1.9.2");
                    params.put("make", DeviceUtils.getManufacturer());
                    params.put("model", Build.MODEL);
                    params.put("brand", Build.BRAND);
                    params.put("osv", Build.VERSION.RELEASE);
                    params.put("stage", "10");
                    params.put("status", "0");
                    params.put("ecode", "0");
                    params.put("errMsg", errorInfo);
                    new LogPost() {
                        @Override
                        public final String getUrl() {
                            return Constant.baseUrl;
                        }

                        @Override
                        public final String getBody() {
                            String body = params.toString();

                            ALog.log("uncaughtException", "insert log json = " + Utils.encode(body));

                            // Utils.encode runs twice on the same JSON, once for the log line and
                            // once for the body actually sent.
                            return Utils.encode(body);
                        }

                        @Override
                        public final void onResponse(final HTTPResponse httpResponse) {
                            latch.countDown();
                        }

                    }.send();
                } catch (Exception ex) {
                    // Releases the latch when building or sending throws, so the await below
                    // returns at once instead of waiting the full second.
                    latch.countDown();
                }
                // Give the crash report up to one second to be sent
                try {
                    latch.await(1, TimeUnit.SECONDS);
                } catch (InterruptedException ex) {
                    // Restores the interrupt flag that await cleared, then continues to the
                    // chaining step.
                    Thread.currentThread().interrupt();
                }
            }
        }
        // The != this check stops the handler from calling itself forever when it was saved as its
        // own default; without a distinct handler the process is killed so it does not hang.
        if (defaultHandler != null && defaultHandler != this) {
            defaultHandler.uncaughtException(t, e);
        } else {
            Process.killProcess(Process.myPid());
        }
    }
}
