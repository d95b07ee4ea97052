/*
 * Keeps a local SQLite table of log rows, each holding numeric ids, major and minor values, a MAC
 * string, a type and a local timestamp string. insertLogs writes through a handle cached in _db.
 * getAllLogs, deleteLogs, deleteOldLogs and countLogs each fetch a handle from the helper and
 * close it when done. Rows come back lowest id first, at most 100 at a time, so a caller can read
 * a batch and then remove that id range with deleteLogs. deleteOldLogs removes anything stamped
 * seven days ago or earlier.
 */
package com.synetia.Utility;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.synetia.Bean.AndroidLogsBean;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Cached handle used only by insertLogs; the other methods close the handle they get from the
     * helper, so this one can be found closed and is then replaced.
     */
    SQLiteDatabase _db;

    // Database Version
    private static final int DATABASE_VERSION = 1;
    // Database Name
    private static final String DATABASE_NAME = "logs_db";
    // Table Name
    private static final String TABLE_NAME = "logs";

    // Table columns
    private static final String ID = "id";
    private static final String COMPANY_ID = "company_id";
    private static final String DEVICE_ID = "device_id";
    private static final String SLAVE_DEVICE_ID = "slave_device_id";
    private static final String MAJOR = "major";
    private static final String MINOR = "minor";
    private static final String MAC = "mac";
    private static final String TYPE = "type";

    private static final String COLUMN_TIMESTAMP = "timestamp";

    /**
     * id is AUTOINCREMENT, so ids only grow and ordering by id follows insertion order; the
     * timestamp is stored as text produced by getDateTime.
     */
    private static final String CREATE_TABLE =
            "CREATE TABLE " +
                    TABLE_NAME +
                    "(" +
                    ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    COMPANY_ID + " INTEGER," +
                    DEVICE_ID + " INTEGER," +
                    SLAVE_DEVICE_ID + " INTEGER," +
                    MAJOR + " INTEGER," +
                    MINOR + " INTEGER," +
                    MAC + " TEXT," +
                    TYPE + " TEXT," +
                    COLUMN_TIMESTAMP + " TEXT)";

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrading discards every stored row, since the table is dropped and recreated empty.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }

    public void insertLogs(int company_id, int device_id, int slave_device_id, int major, int minor, String mac, String type) {
        if (_db == null) _db = this.getWritableDatabase();
        // A close done by another method can leave _db non-null but closed, so a fresh writable
        // handle is taken before writing.
        if (!_db.isOpen()) {
            Log.i("DB", "insertLogs CLOSED");
            _db = this.getWritableDatabase();
        }

        ContentValues values = new ContentValues();
        values.put(COMPANY_ID, company_id);
        values.put(DEVICE_ID, device_id);
        values.put(SLAVE_DEVICE_ID, slave_device_id);
        values.put(MAJOR, major);
        values.put(MINOR, minor);
        values.put(MAC, mac);
        values.put(TYPE, type);
        // The timestamp is set here at insert time rather than supplied by the caller.
        values.put(COLUMN_TIMESTAMP, getDateTime());

        _db.insert(TABLE_NAME, null, values);
        Log.i("DB", "insertLogs");
    }

    private String getDateTime(Date date) {
        // The fixed-width, largest-unit-first layout makes these strings sort as text in time
        // order, which the <= comparison in deleteOldLogs relies on.
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        String datetime = dateFormat.format(date);
        return datetime;
    }

    private String getDateTime() {
        return getDateTime(new Date());
    }

    public ArrayList<AndroidLogsBean> getAllLogs() {
        ArrayList<AndroidLogsBean> list = new ArrayList<AndroidLogsBean>();
        // Returns the 100 lowest ids, that is the oldest remaining rows; with 250 rows stored, the
        // first 100 come back and the rest wait for later calls.
        String selectQuery =
                "SELECT  * FROM " +
                TABLE_NAME +
                " order by " + ID +
                " limit 100";

        SQLiteDatabase db = this.getReadableDatabase();
        try {
            Cursor c = db.rawQuery(selectQuery, null);
            try {
                // An empty table makes moveToFirst false and yields an empty list.
                if (c.moveToFirst()) {
                    do {
                        int c_id = c.getInt(c.getColumnIndex(COMPANY_ID));
                        int d_id = c.getInt(c.getColumnIndex(DEVICE_ID));
                        int s_id = c.getInt(c.getColumnIndex(SLAVE_DEVICE_ID));
                        int major = c.getInt(c.getColumnIndex(DatabaseHelper.MAJOR));
                        int minor = c.getInt(c.getColumnIndex(DatabaseHelper.MINOR));
                        String mac = c.getString(c.getColumnIndex(DatabaseHelper.MAC));
                        String type = c.getString(c.getColumnIndex(DatabaseHelper.TYPE));
                        String time = c.getString(c.getColumnIndex(DatabaseHelper.COLUMN_TIMESTAMP));
                        AndroidLogsBean bean = new AndroidLogsBean(
                                c_id, d_id, s_id, major, minor, mac, type, time
                        );
                        // id is not a constructor argument, so it is set separately; callers need
                        // it to pass a range to deleteLogs.
                        bean.setId(
                                c.getInt(c.getColumnIndex(DatabaseHelper.ID))
                        );
                        list.add(bean);
                    } while (c.moveToNext());
                }
            } finally {
                c.close();
            }
        } finally {
            db.close();
        }
        Log.i("DB", "getAllLogs " + list.size());

        return list;
    }

    public void deleteLogs(int first, int last) {
        SQLiteDatabase db = this.getWritableDatabase();

        try {
            Log.i("DB", "deleteLogs");
            // Both bounds are inclusive: first=5, last=7 removes ids 5, 6 and 7, while first
            // greater than last removes nothing.
            db.execSQL(String.format("DELETE FROM %s where %d<=id and id<=%d", TABLE_NAME, first, last));
        } finally {
            db.close();
        }
    }

    public void deleteOldLogs() {
        Date week = new Date();
        long timeInSecs = week.getTime();
        // 86400 s × 7 × 1000 = 604,800,000 ms, which still fits in an int, so the cutoff is
        // exactly seven days before now.
        week.setTime(timeInSecs - (86400 * 7 * 1000));

        // Compares timestamps as text against the cutoff string, which works because both come
        // from the same getDateTime format.
        String query = String.format(
                "DELETE FROM %s where timestamp<='%s'",
                TABLE_NAME, getDateTime(week)
        );

        SQLiteDatabase db = this.getWritableDatabase();
        try {
            db.execSQL(query);
            Log.i("DB", "deleteOldLogs");
        } finally {
            db.close();
        }
    }

    public int countLogs() {
        return count(TABLE_NAME);
    }

    private int count(String tableName) {
        // Stays 0 if the query yields no row.
        int result = 0;

        SQLiteDatabase db = this.getReadableDatabase();
        try {
            Cursor c = db.rawQuery(String.format("select count(*) FROM %s", tableName), null);
            try {
                if (c.moveToFirst()) {
                    result = c.getInt(0);
                }
            } finally {
                c.close();
            }
        } finally {
            db.close();
        }

        return result;
    }
}
