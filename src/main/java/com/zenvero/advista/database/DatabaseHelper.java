/*
 * SQLite helper for the file advista.db at schema version 2, shared as one lazily created instance
 * through double-checked locking on instanceLock. The constructor makes sure the database
 * directory exists. onCreate builds log_table and optimize_table, while onUpgrade adds
 * optimize_table to databases older than version 2, so new and upgraded installs end with the same
 * two tables. Schema errors are logged and swallowed rather than thrown.
 */
package com.zenvero.advista.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zenvero.advista.log.ALog;
import com.zenvero.advista.log.LogUtils;

import java.io.File;

public class DatabaseHelper extends SQLiteOpenHelper {
    public static final Object upgradeLock = new Object();
    /**
     * Implemented in native code; callers catch UnsatisfiedLinkError for the case where the native
     * library is not loaded.
     */
    public static native String getSecretKey();

    public static final Object instanceLock = new Object();
    /**
     * Volatile so the unlocked first check in getInstance never sees a partly constructed helper.
     */
    public static volatile DatabaseHelper instance;

    public static DatabaseHelper getInstance(Context context) {
        if (instance != null) {
            return instance;
        }

        synchronized (instanceLock) {
            // Second check inside the lock: two threads can both pass the first check, and only
            // the first to lock creates the helper.
            if (instance != null) {
                return instance;
            }

            // Holds the application context, so the shared helper does not keep an Activity alive.
            Context appContext = context.getApplicationContext();
            instance = new DatabaseHelper(appContext);
            return instance;
        }
    }

    public DatabaseHelper(Context context) {
        // Raising this version calls onUpgrade on existing databases, which needs a matching
        // oldVersion branch.
        super(context, "advista.db", null, 2);

        try {
            File dbPath = context.getDatabasePath("advista.db");
            File dbDir = dbPath.getParentFile();
            if (dbDir != null && !dbDir.exists()) {
                // A mkdirs failure is only logged; construction still completes.
                if (!dbDir.mkdirs()) {
                    ALog.log("DatabaseHelper", "Failed to create database directory");
                }
            }
        } catch (Exception ex) {
            try {
                ex.printStackTrace();
                LogUtils.logException("DatabaseHelper", ex);
            } catch (Exception e) {
                e.printStackTrace();
                LogUtils.logException("DatabaseHelper", e);
            }
        }
    }

    @Override
    public final void onCreate(SQLiteDatabase database) {
        try {
            String sql = "create table if not exists " +
                    "log_table" + "("
                    + "_id" + " integer primary key autoincrement,"
                    + "date" + " text,"
                    + "content" + " text,"
                    + "device" + " text)";
            database.execSQL(sql);
            database.execSQL("CREATE TABLE optimize_table ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "date INTEGER NOT NULL, "
                    + "sposId TEXT, "
                    + "type INTEGER"
                    + ")");
        } catch (Exception ex) {
            ex.printStackTrace();
            LogUtils.logException("DatabaseHelper", ex);
        }
    }

    @Override
    public final void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // A version 1 database only has log_table, so only optimize_table is added here.
        if (oldVersion < 2) {
            try {
                database.execSQL("CREATE TABLE optimize_table ("
                        + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "date INTEGER NOT NULL, "
                        + "sposId TEXT, "
                        + "type INTEGER"
                        + ")");
            } catch (Exception ex) {
                ex.printStackTrace();
                LogUtils.logException("DatabaseHelper", ex);
            }
        }
    }
}
