/*
 * Keeps outgoing text messages in a local SQLite table that works as a first-in, first-out queue,
 * and gives each row an autoincrement id and its insertion time in milliseconds. Callers must call
 * open() before any insert, read, delete or count, because those methods use the handle that
 * open() stores. getGpsMessage peeks at the oldest row, and deleteMessages(-1, -1, table) removes
 * that same row, so a peek followed by a delete pops the queue. Inserts, reads and deletes each
 * run in their own transaction.
 */
package com.synetia.RabbitMq;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class Database extends SQLiteOpenHelper {

    public static final String TABLE_GPS = "gps_messages";

    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "db_rabbitmq";

    private static final String ID = "id";
    private static final String MESSAGE = "message";
    private static final String TIMESTAMP = "timestamp";

    /**
     * AUTOINCREMENT keeps SQLite from reusing the ids of deleted rows, so ordering by id gives
     * insertion order.
     */
    private static final String CREATE_TABLE_GPS = "CREATE TABLE " + TABLE_GPS + "(" + ID
            + " INTEGER PRIMARY KEY AUTOINCREMENT," + MESSAGE + " TEXT,"
            + TIMESTAMP + " INTEGER" + ")";

    /**
     * Stays null until open() is called, and every data method dereferences it.
     */
    private SQLiteDatabase db;


    public Database(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_GPS);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void insertGpsMessage(String message) {
        insert(message, TABLE_GPS);
    }

    /**
     * setTransactionSuccessful marks the transaction to commit when endTransaction runs in the
     * finally block; if anything before it throws, endTransaction rolls the insert back.
     */
    private void insert(String msg, String table_name){
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put(MESSAGE, msg);
            values.put(TIMESTAMP, System.currentTimeMillis());
            db.insert(table_name, null, values);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public String getGpsMessage() {
        return getMessages(TABLE_GPS);
    }


    /**
     * Returns the MESSAGE text of the row with the lowest id, or the initial "" when the table is
     * empty.
     */
    private String getMessages(String TABLE_NAME) {
        String messages = "";

        // For the GPS table this formats to "SELECT * FROM gps_messages order by id limit 1".
        String selectQuery = String.format("SELECT * FROM %s order by %s limit %d", TABLE_NAME,  ID, 1);

        db.beginTransaction();


        try {
            Cursor cursor = db.rawQuery(selectQuery, null);

            try {
                // takes the oldest row (query is limited to one)
                if (cursor.moveToFirst()) {
                    do {
                        messages = cursor.getString(cursor.getColumnIndex(MESSAGE));
                    } while (cursor.moveToNext());
                }
            } finally {
               cursor.close();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        return messages;
    }

    /**
     * Both bounds are inclusive: (5, 8) removes ids 5, 6, 7 and 8, and a start greater than the
     * end removes nothing. The pair (-1, -1) removes only the oldest row.
     */
    public void deleteMessages(int messageIdStart, int messageIdEnd, String table_name) {
        db.beginTransaction();
        try {
            if (messageIdStart == messageIdEnd && messageIdEnd == -1){
                // deleting top row if messageIdStart == messageIdEnd == -1
                db.execSQL(String.format(
                        "DELETE FROM %s WHERE %s in (SELECT %s FROM %s ORDER BY %s LIMIT 1)",
                        table_name, ID, ID, table_name, ID));
            } else {
                //deleting range
                db.execSQL(String.format("DELETE FROM %s where %d<=%s and %s<=%d",
                        table_name, messageIdStart, ID, ID, messageIdEnd));
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void clear() {
        // The count is read and logged before the delete, outside the transaction.
        Log.i("DB", "table gps before clean: " + count(TABLE_GPS));

        // Delete All Rows
        db.beginTransaction();
        try {
            db.execSQL(String.format("DELETE FROM %s", TABLE_GPS));

            db.setTransactionSuccessful();

            Log.i("DB", "table clean");
        } finally {
            db.endTransaction();
        }
    }

    public int countGpsMessages() {
        return count(TABLE_GPS);
    }

    private int count(String table_name) {
        // count(*) returns one row even for an empty table, so the fallback to 0 is reached only
        // if the cursor has no row.
        String selectQuery = String.format("select count(*) FROM %s", table_name);
        int messageCount = 0;
        Cursor cursor = db.rawQuery(selectQuery, null);
        try {
            if (!cursor.moveToFirst()) {
                return 0;
            }
            messageCount = cursor.getInt(0);
        } finally {
            cursor.close();
        }
        return messageCount;
    }

    /**
     * getWritableDatabase creates the database file on first use, which runs onCreate and builds
     * the table.
     */
    public void open() {
        db = this.getWritableDatabase();
    }

    @Override
    public void close() {
        // Closes only the handle from open(), and does nothing if open() was never called.
        if(db!=null) {
            db.close();
        }
    }
}
