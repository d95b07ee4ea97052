/*
 * Persists telemetry messages in a single SQLite table so they can be read back oldest first and
 * removed once handled. insertMessage adds a "time" field when absent, serializes the JSON and
 * stores it with an insert timestamp. getMessages returns rows in ascending id order as objects
 * holding "id" and the raw "message" string, and those ids are what deleteMessages and deleteLogs
 * take as inclusive ranges. countMessages and clear report on or empty the whole table.
 */
package com.synetia.RabbitMq

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log

import org.json.JSONObject

class DatabaseTelemetry(context: Context): SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    companion object {
        private const val DATABASE_NAME = "db_telemetry"
        private const val DATABASE_VERSION = 1

        /**
         * AUTOINCREMENT keeps ids rising and never reuses deleted ones, so id order matches
         * insertion order.
         */
        private const val CREATE_TABLE_TELEMETRY = (
                "CREATE TABLE telemetry_messages(" +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "message TEXT," +
                        "timestamp INTEGER" +
                        ")"
                )


        const val TABLE_TELEMETRY = "telemetry_messages"

        private const val ID ="id"
        private const val MESSAGE ="message"
        private const val TIMESTAMP = "timestamp"
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(CREATE_TABLE_TELEMETRY)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {

    }

    fun insertMessage(json: JSONObject) {
        // This changes the caller's object: a missing time gets the current epoch milliseconds,
        // and an existing one is kept.
        if (!json.has("time"))
            json.put("time", System.currentTimeMillis())

        val msg = json.toString()
        this.insert(msg, TABLE_TELEMETRY)
    }

    private  fun insert(message: String, table: String){
        val db=this.writableDatabase
        // Each insert commits in its own transaction, and endTransaction rolls back if an
        // exception skips setTransactionSuccessful.
        db.beginTransaction()

        try {
            val values = ContentValues()

            values.put(MESSAGE, message)
            values.put(TIMESTAMP, System.currentTimeMillis())

            db.insert(table, null, values)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    fun getMessages(limit: Int = 1):ArrayList<JSONObject>{
        return getMessages(TABLE_TELEMETRY, limit)
    }

    private fun getMessages(table: String, limit: Int): ArrayList<JSONObject> {
        var result = ArrayList<JSONObject>()
        // Rows come oldest first by id. With the default limit of 1 only the single oldest row is
        // returned, and an empty table yields an empty list.
        val selectQuery = String.format("SELECT * FROM %s order by %s limit %d", table, ID, limit)

        val db=readableDatabase
        db.beginTransaction()
        try {
            val cursor: Cursor = db.rawQuery(selectQuery, null)

            try {
                if(cursor.moveToFirst()) {
                    do {
                        var id = cursor.getInt(cursor.getColumnIndex(ID))
                        val message = cursor.getString(cursor.getColumnIndex(MESSAGE))

                        // message holds the serialized string as stored, not a parsed JSONObject.
                        var item = JSONObject()
                        item.put("id", id)
                        item.put("message", message)

                        result.add(item)
                    }while (cursor.moveToNext())

                }
            }finally {
                cursor.close()
            }
            db.setTransactionSuccessful()
        }
        finally {
            db.endTransaction()
        }

        return result
    }

    // startId == endId == -1 deletes only the oldest row, otherwise the id range is deleted
    // la query tratta sia ids contigui e non.
    fun deleteMessages(startId: Int, endId: Int, table: String) {
        val db = this.writableDatabase
        db.beginTransaction()

        try {
            if (startId == endId && endId == -1) {
                // The subquery picks the smallest id, so at most one row is removed, and on an
                // empty table nothing is deleted.
                val deleteQuery = String.format("DELETE FROM %s WHERE %s in (SELECT %s FROM %s ORDER BY %s LIMIT 1)",
                    table,
                    ID,
                    ID,
                    table,
                    ID)

                db.execSQL(deleteQuery)
            }
            else {
                // The bounds are inclusive: startId 4 and endId 9 remove whichever ids from 4
                // through 9 exist, skipping gaps, while a startId greater than endId removes
                // nothing.
                val deleteQuery = String.format("DELETE FROM %s where %d<=id and id<=%d",table,startId,endId)
                db.execSQL(deleteQuery)
            }

            db.setTransactionSuccessful()
        }
        finally {
                db.endTransaction()
        }
    }

    fun clear() {
                // Logs the row count before wiping every row, and new ids continue from the old
                // sequence because of AUTOINCREMENT.
                Log.i("DB", "table telemetry before clean: " + this.count(TABLE_TELEMETRY))
                val db = this.writableDatabase
                db.beginTransaction()

                try {
                    val deleteQuery = String.format("DELETE FROM %s", TABLE_TELEMETRY)

                    db.execSQL(deleteQuery)
                    db.setTransactionSuccessful()

                    Log.i("DB", "table clean")
        }
        finally {
            db.endTransaction()
        }
    }

    fun countMessages(): Int{
        return this.count(TABLE_TELEMETRY)
    }

    private fun count(table: String): Int {
        val selectQuery = String.format("select count(*) FROM %s", table)
        val target : Int = 0;

        val db = this.readableDatabase
        // The count runs without a transaction and falls back to 0 only when the cursor has no
        // row.
        val cursor: Cursor = db.rawQuery(selectQuery, null)

        try {
            if(cursor.moveToFirst()) {
                return cursor.getInt(0)
            }
        }
        finally {
            cursor.close()
        }

        return target
    }

    fun deleteLogs(min: Int, max: Int)
    {
        val db = this.writableDatabase
        try {
            // Uses the same inclusive id range as deleteMessages, fixed to the telemetry table and
            // run without a transaction.
            val deleteQuery = String.format("DELETE FROM %s where %d<=id and id<=%d", TABLE_TELEMETRY, min, max)
            db.execSQL(deleteQuery)
        }
        finally {
            db.close()
        }
    }
}
