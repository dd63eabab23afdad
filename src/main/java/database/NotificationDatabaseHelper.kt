/*
 * Keeps two tables of the same shape, one for posted and one for removed notifications, each row
 * holding an auto-numbered _id and a content text. insert adds one row through writableDatabase,
 * which SQLiteOpenHelper creates on first use.
 */
package database

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The notification log: posted and removed notifications, each row one JSON content string.
 */
class NotificationDatabaseHelper(context: Context) :
    SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE $TABLE_POSTED (_id INTEGER PRIMARY KEY,content TEXT)")
        db.execSQL("CREATE TABLE $TABLE_REMOVED (_id INTEGER PRIMARY KEY,content TEXT)")
    }

    /**
     * Raising DATABASE_VERSION drops both tables and rebuilds them empty, so every logged row is
     * lost.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL("DROP TABLE IF EXISTS $TABLE_POSTED")
        db.execSQL("DROP TABLE IF EXISTS $TABLE_REMOVED")
        onCreate(db)
    }

    /**
     * table must be TABLE_POSTED or TABLE_REMOVED. Any other name has no table, and insert then
     * adds nothing.
     */
    fun insert(table: String, content: String) {
        val values = ContentValues()
        values.put("content", content)
        writableDatabase.insert(table, null, values)
    }

    companion object {
        const val DATABASE_NAME = "notifications.db"
        const val DATABASE_VERSION = 1
        const val TABLE_POSTED = "notifications_posted"
        const val TABLE_REMOVED = "notifications_removed"
    }
}
