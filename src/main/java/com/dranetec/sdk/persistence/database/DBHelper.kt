/*
 * Queues Event and Geotag objects in two SQLite tables, one Gson JSON row each under an
 * autoincrement _id. Objects are added in batches, read back oldest first with their row ids, and
 * deleted by those ids once handled. getObjects also skips the ids passed in excludedIds.
 * getInstance keeps one helper for the current application context.
 */
package com.dranetec.sdk.persistence.database

import android.content.ContentValues
import android.content.Context
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Pair
import com.google.gson.Gson
import com.google.gson.ToNumberPolicy
import com.dranetec.sdk.logger.HTLogger
import com.dranetec.sdk.models.Event
import com.dranetec.sdk.models.Geotag
import com.dranetec.sdk.utils.Injector

/**
 * Queues events and geotags as JSON rows until they are sent; the row _id identifies each one for
 * deletion.
 */
class DBHelper private constructor(private val context: Context) :
    SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    /**
     * Reads whole numbers in untyped values, such as geotag metadata, back as whole numbers.
     */
    private val gson: Gson by lazy {
        // newBuilder keeps Injector's Gson settings; for example, a metadata value 2 reads back as
        // Long 2 rather than Double 2.0, while 2.5 stays a Double.
        Injector.gson.newBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create()
    }

    override fun onCreate(db: SQLiteDatabase) {
        HTLogger.v(TAG, "onCreate ${db.path}")
        // AUTOINCREMENT never reuses an _id, so ids returned by a read cannot later name a
        // different row.
        db.execSQL("CREATE TABLE $EVENTS_TABLE (_id INTEGER PRIMARY KEY AUTOINCREMENT, $DATA TEXT NOT NULL);")
        db.execSQL("CREATE TABLE $GEOTAGS_TABLE (_id INTEGER PRIMARY KEY AUTOINCREMENT, $DATA TEXT NOT NULL);")
    }

    /**
     * Only logs; the tables are left as they are.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        HTLogger.v(TAG, "onUpgrade: from $oldVersion, to $newVersion")
    }

    fun addAll(events: List<Event>) = insert(EVENTS_TABLE, events)

    fun add(geotag: Geotag) = insert(GEOTAGS_TABLE, listOf(geotag))

    /**
     * The oldest events up to limit, leaving out the ids in excludedIds.
     */
    fun getObjects(limit: Int, excludedIds: Collection<Int>): Pair<List<Event>, List<Int>> =
        read(EVENTS_TABLE, Event::class.java, excludedIds, limit.toString())

    fun getGeotags(): Pair<List<Geotag>, List<Int>> =
        read(GEOTAGS_TABLE, Geotag::class.java, emptyList(), null)

    fun deleteObjects(ids: List<Int>) = delete(EVENTS_TABLE, ids)

    fun deleteGeotags(ids: List<Int>) = delete(GEOTAGS_TABLE, ids)

    /**
     * Counts event rows only, not geotags.
     */
    fun numOfEvents(): Long = DatabaseUtils.queryNumEntries(readableDatabase, EVENTS_TABLE)

    fun deleteAll() {
        writableDatabase.delete(EVENTS_TABLE, null, null)
        writableDatabase.delete(GEOTAGS_TABLE, null, null)
    }

    private fun insert(table: String, objects: List<Any>) {
        val db = writableDatabase
        // One transaction per batch: if serializing or inserting throws, endTransaction without
        // setTransactionSuccessful rolls back every row of the batch.
        db.beginTransaction()
        try {
            objects.forEach {
                db.insert(table, null, ContentValues(1).apply { put(DATA, gson.toJson(it)) })
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    private fun <T> read(
        table: String,
        type: Class<T>,
        excludedIds: Collection<Int>,
        limit: String?
    ): Pair<List<T>, List<Int>> {
        val objects = ArrayList<T>()
        val ids = ArrayList<Int>()
        // Rows come ordered by _id, oldest first, with no limit when limit is null. For example,
        // limit 50 and excludedIds [3, 4] give "_id NOT IN (?, ?)" with "3" and "4". With no
        // excluded ids the clause is "_id NOT IN ()", which SQLite treats as matching every row.
        readableDatabase.query(
            table,
            arrayOf(ID, DATA),
            "$ID NOT IN (${excludedIds.joinToString(", ") { "?" }})",
            excludedIds.map { it.toString() }.toTypedArray(),
            null,
            null,
            ID,
            limit
        ).use { cursor ->
            while (cursor.moveToNext()) {
                // ids and objects grow together, so index i of both lists is the same row.
                ids.add(cursor.getInt(0))
                objects.add(gson.fromJson(cursor.getString(1), type))
            }
        }
        return Pair(objects, ids)
    }

    private fun delete(table: String, ids: List<Int>) {
        // An empty ids list gives "_id IN ()", which deletes nothing.
        writableDatabase.delete(
            table,
            "$ID IN (${ids.joinToString(", ") { "?" }})",
            ids.map { it.toString() }.toTypedArray()
        )
    }

    companion object {
        private const val TAG = "DBHelper"
        private const val DATABASE_NAME = "dranetec-events.db"
        private const val DATABASE_VERSION = 1
        private const val EVENTS_TABLE = "Events"
        private const val GEOTAGS_TABLE = "Geotags"
        private const val ID = "_id"
        private const val DATA = "DATA"

        /**
         * getInstance replaces it, under the companion's lock, when called with a context whose
         * application context differs from the stored helper's.
         */
        private var sInstance: DBHelper? = null

        /**
         * One helper per application context.
         */
        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): DBHelper =
            sInstance?.takeIf { it.context == context.applicationContext }
                ?: DBHelper(context.applicationContext).also { sInstance = it }
    }
}
