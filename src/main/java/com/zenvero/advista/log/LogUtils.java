package com.zenvero.advista.log;

import android.content.Context;

import com.zenvero.advista.database.LogDatabase;
import com.zenvero.advista.entity.ErrorMsg;
import com.zenvero.advista.net.HTTPResponse;
import com.zenvero.advista.net.LogPost;
import com.zenvero.advista.tasksmanager.TasksManager;
import com.zenvero.advista.ut.Constant;
import com.zenvero.advista.util.DeviceUtils;
import com.zenvero.advista.util.Utils;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Event log of the SDK. The exception forms print the tag and the stack trace. Every other form
 * builds a record (the device JSON or the ad's filtered JSON, plus stage, status, ecode and errMsg),
 * keeps it encrypted in LogDatabase and sends the waiting records to the log service, deleting the
 * ones it accepted. Records that could not be sent wait for the next upload.
 */
public class LogUtils {
    // Only one upload is in flight, so no record is sent twice.
    public static final AtomicBoolean uploading = new AtomicBoolean(false);

    public static void logException(String tag, Throwable e) {
        ALog.e(tag, Utils.getStackTrace(e));
    }

    public static void logError(String tag, Throwable e) {
        logException(tag, e);
    }

    public static void error(String tag, Throwable e) {
        logException(tag, e);
    }

    /**
     * An event of an ad, on the JSON from LogDataProxy.toFilteredJson.
     */
    public static void reportEvent(JSONObject json, int stage, int status, int ecode, int type, Context context) {
        try {
            json.put("type", type + "");
        } catch (Exception e) {
            logException("LogUtils", e);
        }
        record(context, json, stage, status, ecode, "");
    }

    /**
     * A show error of an ad: the code and its text from ErrorMsg.
     */
    public static void reportError(Context context, JSONObject json, int code) {
        record(context, json, 7, -1, code, ErrorMsg.codeToMessages.get(code));
    }

    public static void reportEvent(Context context, int stage, int status, int ecode, String msg) {
        record(context, null, stage, status, ecode, msg);
    }

    public static void reportError(Context context, int stage, int status, int ecode, String msg) {
        record(context, null, stage, status, ecode, msg);
    }

    public static void reportAction(Context context, int stage, int status, int ecode, String msg) {
        record(context, null, stage, status, ecode, msg);
    }

    public static void report(Context context, int stage, int status, int ecode, String msg) {
        record(context, null, stage, status, ecode, msg);
    }

    public static void log(Context context, int stage, int status, int ecode, String msg) {
        record(context, null, stage, status, ecode, msg);
    }

    public static void reportStatus(Context context, int stage, int status, String msg) {
        record(context, null, stage, status, 0, msg);
    }

    public static void writeLog(Context context, int stage, int status, String msg) {
        record(context, null, stage, status, 0, msg);
    }

    /**
     * Builds, stores and uploads on the background thread, so callers on the main thread never wait
     * for the database or the network.
     */
    public static void record(Context context, JSONObject json, int stage, int status, int ecode, String msg) {
        if (context == null) {
            return;
        }
        final Context appContext = context.getApplicationContext();
        TasksManager.getInstance().executor.execute(() -> {
            try {
                JSONObject record = json != null ? json : DeviceUtils.getDeviceJson(appContext, stage);
                record.put("stage", stage + "");
                record.put("status", status + "");
                record.put("ecode", ecode + "");
                record.put("errMsg", msg == null ? "" : msg);
                LogDatabase database = getDatabase(appContext);
                database.insertLog(record.toString());
                upload(database);
            } catch (Exception e) {
                logException("LogUtils", e);
            }
        });
    }

    public static LogDatabase getDatabase(Context context) {
        synchronized (LogDatabase.instanceLock) {
            if (LogDatabase.instance == null) {
                LogDatabase.instance = new LogDatabase(context);
            }
            return LogDatabase.instance;
        }
    }

    /**
     * Sends the oldest waiting records in one body; after a success the next batch follows.
     */
    public static void upload(final LogDatabase database) {
        if (!uploading.compareAndSet(false, true)) {
            return;
        }
        final ArrayList<LogBean> logs = database.queryLogs();
        StringBuilder records = new StringBuilder();
        for (LogBean log : logs) {
            if (log.content != null && !log.content.isEmpty()) {
                records.append(records.length() > 0 ? "," : "").append(log.content);
            }
        }
        if (logs.isEmpty()) {
            uploading.set(false);
            return;
        }
        final String body = Utils.encode(records.toString());
        new LogPost() {
            @Override
            public String getUrl() {
                return Constant.baseUrl;
            }

            @Override
            public String getBody() {
                return body;
            }

            @Override
            public void onResponse(HTTPResponse response) {
                if (response.success) {
                    for (LogBean log : logs) {
                        database.deleteLog(log.id);
                    }
                }
                uploading.set(false);
                if (response.success) {
                    TasksManager.getInstance().executor.execute(() -> upload(database));
                }
            }
        }.send();
    }
}
