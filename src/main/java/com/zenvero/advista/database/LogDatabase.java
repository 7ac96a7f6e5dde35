/*
 * Stores log strings in log_table encrypted with AESGCM under the key from
 * DatabaseHelper.getSecretKey, and reads them back oldest first in batches of 20. Each insert is
 * followed by trimToMaxRows, which caps the table at 1000 rows by deleting the lowest ids.
 * getDatabase lazily opens the writable database and caches it in a field that all operations
 * share. Exceptions and native link errors are logged and swallowed, so callers never see a
 * failure and only get fewer rows or nothing.
 */
package com.zenvero.advista.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.database.sqlite.SQLiteFullException;

import com.zenvero.advista.log.ALog;
import com.zenvero.advista.log.LogBean;
import com.zenvero.advista.log.LogUtils;
import com.zenvero.advista.util.AESGCM;

import java.util.ArrayList;

public class LogDatabase {
    public final DatabaseHelper databaseHelper;
    public SQLiteDatabase database;

    public static final class Log {
        public static final class Column {}
    }

    public static final Object instanceLock = new Object();
    public static volatile LogDatabase instance;

    /**
     * If DatabaseHelper.getInstance throws, databaseHelper stays null; getDatabase then logs the
     * resulting exception and returns null, so every operation becomes a logged no-op.
     */
    public LogDatabase(Context context) {
        Context appContext = context.getApplicationContext();
        DatabaseHelper helper = null;
        try {
            helper = DatabaseHelper.getInstance(appContext);
        } catch (Exception ex) {
            LogUtils.logException("LogDatabase", ex);
        }
        databaseHelper = helper;
    }

    /**
     * Encrypts content, inserts it, then trims the table, so the row count is checked after every
     * write.
     */
    public final void insertLog(String content) {
        try {
            final SQLiteDatabase database = getDatabase();
            if (database == null) {
                ALog.log("ADVISTA", "Failed to get writable database");
                return;
            }
            String key = "";
            try {
                key = DatabaseHelper.getSecretKey();
            } catch (UnsatisfiedLinkError e) {
                e.printStackTrace();
                LogUtils.logException("DatabaseHelper", e);
                key = "";
            }
            // Only ciphertext reaches the table; queryLogs must decrypt with the same key.
            content = AESGCM.encrypt(key, content);
            long time = System.currentTimeMillis();
            // date holds epoch milliseconds as text and device is always an empty string; bound
            // arguments keep content out of the SQL text.
            database.execSQL("insert into log_table(date,content,device)values(?,?,?)",
                    new String[]{time + "", content, ""});
            trimToMaxRows();
        } catch (SQLiteDatabaseLockedException ignored) {
            // skip log
        } catch (SQLiteFullException ex) {
            // On a full disk the 500 oldest rows are deleted to free space, but the entry that
            // failed is not written again.
            ALog.log("ADVISTA", "SQLiteFullException: disk full, trimming old logs");
            try {
                final SQLiteDatabase db = getDatabase();
                if (db != null) {
                    db.execSQL("delete from log_table where _id in (select _id from log_table order by _id asc limit 500)");
                }
            } catch (Exception ignored) {
            }
        } catch (Exception | UnsatisfiedLinkError ex) {
            LogUtils.logException("LogDatabase", ex);
        }
    }

    /**
     * Deletes by primary key; an id with no matching row changes nothing.
     */
    public final void deleteLog(int id) {
        try {
            final SQLiteDatabase database = getDatabase();
            if (database == null) {
                ALog.log("ADVISTA", "Failed to get writable database");
                return;
            }
            database.execSQL("delete from " + "log_table" + " where " + "_id" + "=?",
                    new String[]{id + ""});
        } catch (SQLiteDatabaseLockedException ex) {
            // skip log
        } catch (Exception | UnsatisfiedLinkError ex) {
            LogUtils.logException("LogDatabase", ex);
        }
    }

    /**
     * Returns at most the 20 oldest rows, decrypted; reading does not remove them, so callers
     * delete each handled row with deleteLog or the same rows come back next time.
     */
    public final ArrayList<LogBean> queryLogs() {
        ArrayList<LogBean> result = new ArrayList<>();
        Cursor cursor = null;
        try {
            String key = null;
            final SQLiteDatabase database = getDatabase();
            if (database == null) {
                ALog.log("ADVISTA", "Failed to get writable database");
                return result;
            }

            // Ascending _id with limit 20 gives the oldest entries first, in insertion order.
            cursor = database.rawQuery("select _id,date,content from log_table order by _id asc limit 20", null);
            while (cursor != null && cursor.moveToNext()) {
                // Per-row handling: a row that fails to read or decrypt is skipped and deleted, so
                // it cannot hold back later rows, and the remaining rows still load.
                try {
                    final int id = cursor.getInt(cursor.getColumnIndex("_id"));
                    String content = cursor.getString(cursor.getColumnIndex("content"));
                    try {
                        // The key is fetched again for every row rather than once per query.
                        key = DatabaseHelper.getSecretKey();
                    } catch (UnsatisfiedLinkError e) {
                        e.printStackTrace();
                        LogUtils.logException("DatabaseHelper", e);
                        key = "";
                    }
                    content = AESGCM.decrypt(key, content);
                    result.add(new LogBean(id, content));
                } catch (Exception ex) {
                    LogUtils.logException("LogDatabase", ex);
                    deleteLog(cursor.getInt(cursor.getColumnIndex("_id")));
                } catch (final UnsatisfiedLinkError ex) {
                    LogUtils.logException("LogDatabase", ex);
                }
            }
        } catch (Exception | UnsatisfiedLinkError ex) {
            LogUtils.logException("LogDatabase", ex);
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception ex) {
                    LogUtils.logException("LogDatabase", ex);
                }
            }
        }

        return result;
    }

    /**
     * Reopens when the cached handle is null or closed; if reopening fails it returns the old
     * value, which may be null or closed, so callers check it.
     */
    public final SQLiteDatabase getDatabase() {
        if (database == null || !database.isOpen()) {
            try {
                database = databaseHelper.getWritableDatabase();
            } catch (Exception ex) {
                LogUtils.logException("LogDatabase", ex);
            }
        }
        return database;
    }

    /**
     * Deletes the oldest rows beyond 1000: with 1003 rows, excess is 3 and the three lowest _id
     * values are removed; at 1000 or fewer nothing is deleted.
     */
    public final void trimToMaxRows() {
        final int MAX_ROWS = 1000;
        final String DELETE_SQL_PREFIX = "delete from log_table where _id in (select _id from log_table order by _id asc limit ";

        Cursor cursor = null;
        try {
            final SQLiteDatabase database = getDatabase();
            // Also checks isOpen because getDatabase can hand back a closed handle.
            if (database == null || !database.isOpen()) return;

            cursor = database.rawQuery("select count(*) from log_table", null);
            int total = 0;
            if (cursor != null && cursor.moveToFirst()) {
                total = cursor.getInt(0);
            }

            final int excess = total - MAX_ROWS;
            if (excess > 0) {
                // excess is an int computed here, so concatenating it into the SQL adds only a
                // number.
                database.execSQL(DELETE_SQL_PREFIX + excess + ")");
            }
        } catch (SQLiteFullException ex) {
            // A full disk during trimming is logged only; insertLog's own SQLiteFullException
            // handler does not run for it.
            ALog.log("ADVISTA", "SQLiteFullException in trimToMaxRows: disk full");
        } catch (Exception | UnsatisfiedLinkError ex) {
            LogUtils.logException("LogDatabase", ex);
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception ex) {
                    LogUtils.logException("LogDatabase", ex);
                }
            }
        }
    }
}
