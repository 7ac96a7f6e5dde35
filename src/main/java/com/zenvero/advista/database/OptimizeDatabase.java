/*
 * Records dated entries in the optimize_table SQLite table and reads them back through a
 * DatabaseHelper obtained once in the constructor. Each instance method gets the writable database
 * from openDatabase. When it is unavailable the method quietly does nothing, returns an empty list
 * or returns null, and errors are logged rather than thrown. Inserts go through buildContentValues
 * and queries through parseRecords and closeCursor. deleteExpiredRecords trims rows older than
 * three days, and getTodayRange produces bounds in the form queryRecords takes.
 */
package com.zenvero.advista.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;

import com.zenvero.advista.log.ALog;
import com.zenvero.advista.log.LogUtils;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * 优化记录数据库操作
 */
public class OptimizeDatabase {

    public static final Object lock = new Object();

    public static volatile OptimizeDatabase instance;
    /**
     * Null when DatabaseHelper.getInstance threw in the constructor; openDatabase then returns
     * null, so every operation degrades instead of failing.
     */
    public final DatabaseHelper dbHelper;

    /**
     * 优化记录项
     */
    public static class OptimizeRecord {
        public long date;
    }

    // 优化数据表列定义
    public static final class Optimize {
        public static final class Column {
            public static final String ID = "_id";
            public static final String DATE = "date";
            public static final String SPOS_ID = "sposId";
            public static final String TYPE = "type";
        }
    }

    public OptimizeDatabase(Context context) {
        Context appContext = context.getApplicationContext();
        DatabaseHelper helper = null;
        try {
            helper = DatabaseHelper.getInstance(appContext);
        } catch (Exception e) {
            LogUtils.logException("OptimizeDatabase", e);
        }
        dbHelper = helper;
    }

    /**
     * 获取今天的时间
     * @return {startTime, endTime}
     */
    public static long[] getTodayRange() {
        // Bounds are midnight and 23:59:59.999 of the current day in the default time zone, in
        // epoch milliseconds and inclusive, matching the >= and <= in queryRecords; on an ordinary
        // 24-hour day endTime - startTime = 86,399,999.
        try {
            Calendar calendar = Calendar.getInstance();

            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);

            long startTime = calendar.getTimeInMillis();

            calendar.set(Calendar.HOUR_OF_DAY, 23);
            calendar.set(Calendar.MINUTE, 59);
            calendar.set(Calendar.SECOND, 59);
            calendar.set(Calendar.MILLISECOND, 999);

            long endTime = calendar.getTimeInMillis();

            return new long[]{startTime, endTime};
        } catch (Exception e) {
            LogUtils.logException("OptimizeDatabase", e);
            // If {0, 0} is passed on to queryRecords, it matches only rows whose date is exactly
            // 0.
            return new long[]{0, 0};
        }
    }


    /**
     * 构建插入记录的ContentValues
     */
    public static ContentValues buildContentValues(long date, String sposId, int type) {
        // Keys are the same column names that parseRecords and the queries use.
        ContentValues values = new ContentValues();
        values.put(Optimize.Column.DATE, date);
        values.put(Optimize.Column.SPOS_ID, sposId);
        values.put(Optimize.Column.TYPE, type);
        return values;
    }

    /**
     * 解析查询结果为记录列表
     */
    public static ArrayList parseRecords(Cursor cursor) {
        // Returns a raw list of OptimizeRecord that callers cast; a null or empty cursor yields an
        // empty list, never null.
        ArrayList records = new ArrayList<>();
        if (cursor != null && cursor.getCount() > 0) {
            try {
                // moveToNext starts before the first row, so each row is visited once; if a read
                // throws, the exception is logged and the rows already added are returned.
                while (cursor.moveToNext()) {
                    OptimizeRecord record = new OptimizeRecord();
                    cursor.getLong(cursor.getColumnIndex(Optimize.Column.ID));
                    // Only the date column is copied into the record, so callers receive just the
                    // timestamp.
                    record.date = cursor.getLong(cursor.getColumnIndex(Optimize.Column.DATE));
                    cursor.getString(cursor.getColumnIndex(Optimize.Column.SPOS_ID));
                    cursor.getInt(cursor.getColumnIndex(Optimize.Column.TYPE));
                    records.add(record);
                }
            } catch (Exception e) {
                LogUtils.logException("OptimizeDatabase", e);
            }
        }
        return records;
    }

    /**
     * 关闭游标
     */
    public static void closeCursor(Cursor cursor) {
        // Accepts null and swallows close failures, so it can run unconditionally from a finally
        // block.
        try {
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            LogUtils.logException("OptimizeDatabase", e);
        }
    }

    /**
     * 插入优化记录
     */
    public final void insertRecord(long date, String sposId, int type) {
        try {
            SQLiteDatabase db = openDatabase();
            if (db == null || !db.isOpen()) {
                ALog.logMessage("ADVISTA", "Database is not available for insert");
                return;
            }

            // A SQLiteDatabaseLockedException from here is caught and dropped without a log entry,
            // so that record is not stored; other failures are logged.
            db.insert("optimize_table", null, buildContentValues(date, sposId, type));
        } catch (SQLiteDatabaseLockedException e) {
            // 数据库被锁定，跳过此次操作
        } catch (Exception e) {
            LogUtils.logException("OptimizeDatabase", e);
        }
    }

    /**
     * 查询指定时间范围内的记录
     */
    public final ArrayList queryRecords(long startTime, long endTime) {
        ArrayList records = new ArrayList<>();
        Cursor cursor = null;

        try {
            SQLiteDatabase db = openDatabase();
            if (db == null || !db.isOpen()) {
                return records;
            }

            // Both bounds are inclusive and rows come newest first; the values are bound as
            // arguments rather than concatenated into the SQL.
            String sql = "SELECT * FROM optimize_table" +
                    " WHERE " + Optimize.Column.DATE + " >= ?" +
                    " AND " + Optimize.Column.DATE + " <= ?" +
                    " ORDER BY " + Optimize.Column.DATE + " DESC";

            cursor = db.rawQuery(sql, new String[]{String.valueOf(startTime), String.valueOf(endTime)});
            records = parseRecords(cursor);
        } catch (Exception e) {
            LogUtils.logException("OptimizeDatabase", e);
        } finally {
            // Runs on every path, including the early return with a null cursor, so the cursor is
            // released even when rawQuery or parseRecords fails.
            closeCursor(cursor);
        }

        return records;
    }

    /**
     * 查询最新的记录
     */
    public final OptimizeRecord queryLatestRecord(String sposId) {
        Cursor cursor = null;

        try {
            SQLiteDatabase db = openDatabase();
            if (db == null || !db.isOpen()) {
                return null;
            }

            // ORDER BY date DESC with LIMIT 1 picks the most recent row for this sposId; rows tied
            // on date leave the choice to SQLite.
            String sql = "SELECT * FROM optimize_table" +
                    " WHERE " + Optimize.Column.SPOS_ID + " = ?" +
                    " ORDER BY " + Optimize.Column.DATE + " DESC LIMIT 1";
            cursor = db.rawQuery(sql, new String[]{sposId});
            ArrayList records = parseRecords(cursor);

            // Null stands for no match, an unavailable database and any error alike, so callers
            // cannot tell these apart.
            return records.isEmpty() ? null : (OptimizeRecord) records.get(0);
        } catch (Exception e) {
            LogUtils.logException("OptimizeDatabase", e);
        } finally {
            closeCursor(cursor);
        }

        return null;
    }

    /**
     * 删除三天前的数据
     */
    public final void deleteExpiredRecords() {
        try {
            SQLiteDatabase db = openDatabase();
            if (db == null || !db.isOpen()) {
                return;
            }

            // The cutoff is now minus three calendar days and keeps the time of day: called at
            // 10:00 on the 10th, it deletes rows dated before 10:00 on the 7th.
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.DAY_OF_MONTH, -3);
            long threeDaysAgo = calendar.getTimeInMillis();

            db.delete("optimize_table",
                    Optimize.Column.DATE + " < ?",
                    new String[]{String.valueOf(threeDaysAgo)});
        } catch (SQLiteDatabaseLockedException e) {
            // 数据库被锁定，跳过此次操作
        } catch (Exception e) {
            LogUtils.logException("OptimizeDatabase", e);
        }
    }

    public final SQLiteDatabase openDatabase() {
        if (dbHelper == null) {
            return null;
        }

        // Opening is serialized with any other block synchronized on DatabaseHelper.upgradeLock;
        // the lock is released once the database is returned, so the caller's statements run
        // outside it.
        synchronized (DatabaseHelper.upgradeLock) {
            return dbHelper.getWritableDatabase();
        }
    }
}
