/*
 * Keeps string values in a SQLite Settings table, one row per module and key, and offers typed
 * getters and putters that turn ints, longs and booleans into strings and back. The constructor
 * opens the database through the nested helper, which creates the table on first use and then
 * copies this module's rows from a legacy database. Reads go straight to the shared connection.
 * Writes and deletes synchronize on one shared lock object, so each insert-or-update runs without
 * interleaving with another write.
 */
package com.dranetec.sdk.persistence

import android.content.ContentValues
import android.content.Context
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper

import com.dranetec.sdk.logger.HTLogger
import com.dranetec.sdk.utils.Time

import java.util.Locale

import kotlinx.coroutines.sync.Mutex

class Sqlite3DataStorage(context: Context) : KeyValueStorage {

    /**
     * The one writable connection, opened during construction and used by every read and write
     * below.
     */
    private val mDb: SQLiteDatabase
    private val databaseLock = Mutex()

    init {
        // Opening here runs onCreate and onOpen, so any first-time migration finishes before the
        // constructor returns.
        mDb = DatabaseHelper(context).writableDatabase
    }

    private class DatabaseHelper(private val mContext: Context) : SQLiteOpenHelper(
        mContext,
        DATABASE_NAME,
        null,
        DEFAULT_STORAGE_VERSION
    ) {

        /**
         * Set only by onCreate, so onOpen migrates only on the open that just created the database
         * file.
         */
        private var created = false

        override fun onCreate(db: SQLiteDatabase) {
            HTLogger.v(TAG, "onCreate ${db.path}")
            createSettingsTable(db)
            created = true
        }

        /**
         * ATTACH fails inside the transaction that onCreate runs in, so the migration runs here,
         * once that transaction has ended.
         */
        override fun onOpen(db: SQLiteDatabase) {
            if (created) migrateFromOldDatabase(db)
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            // Only logs; the schema is left as it is.
            HTLogger.v(TAG, "onUpgrade: from $oldVersion, to $newVersion")
        }

        override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            // Removes every row but keeps the table, so stored settings are lost on a version
            // downgrade.
            db.delete(TABLE_NAME, null, null)
        }

        // Copies this module's entries from the legacy database, if one is present
        private fun migrateFromOldDatabase(db: SQLiteDatabase) {
            try {
                // Makes the legacy file reachable under the schema name old for the INSERT that
                // follows.
                db.execSQL("ATTACH database '" + mContext.getDatabasePath(
                    OLD_DATABASE_NAME
                ) + "' as old")
                // Copies the columns in this table's order, keeping the old _id and timestamps,
                // and takes only rows whose MODULE equals MODULE_NAME.
                db.execSQL(
                    "INSERT INTO $TABLE_NAME SELECT _id, KEY, VALUE, MODULE, CREATED, UPDATED, MIGRATED_KEY FROM old.$OLD_TABLE_NAME WHERE $MODULE = '$MODULE_NAME';"
                )
            } catch (e: SQLiteException) {
                // Any of these failures is treated as no legacy data, and the new table stays as
                // onCreate left it.
                HTLogger.v(TAG, "No previous db versions found. Skipping migration")
            } catch (e: NullPointerException) {
                HTLogger.v(TAG, "No previous db versions found. Skipping migration")
            } catch (e: IllegalStateException) {
                HTLogger.v(TAG, "No previous db versions found. Skipping migration")
            }
        }

        private fun createSettingsTable(db: SQLiteDatabase) {
            // UNIQUE(MODULE, KEY) allows at most one row per key in each module, which the
            // count-then-insert logic in put relies on.
            db.execSQL(
                "CREATE TABLE $TABLE_NAME " +
                    "( " +
                    "_id INTEGER PRIMARY KEY, " +
                    "$KEY TEXT NOT NULL, " +
                    "$VALUE TEXT, " +
                    "$MODULE TEXT, " +
                    "$CREATED INT DEFAULT 0, " +
                    "$UPDATED INT DEFAULT 0, " +
                    "$MIGRATED_KEY TEXT, " +
                    "UNIQUE ($MODULE, $KEY)" +
                    ");"
            )
        }
    }

    /**
     * Matches on KEY alone and reads the first row. If there is no row, or the stored VALUE is
     * NULL, it returns defaultValue; for example, after put("k", null), getString("k", "x") gives
     * "x".
     */
    override fun getString(key: String, defaultValue: String?): String? {
        HTLogger.v(TAG, "getString: for key $key, default $defaultValue")
        val projection = arrayOf(VALUE)
        val selection = arrayOf(key)

        val result = mDb.query(
            TABLE_NAME,
            projection,
            "$KEY = ?",
            selection,
            null,
            null,
            null
        )

        val value = if (result.moveToFirst()) {
            result.getString(0)
        } else {
            defaultValue
        }

        // Closes the cursor before returning, since it is not used after this.
        result.close()

        HTLogger.v(TAG, "getString result $value")
        return value ?: defaultValue
    }

    override fun getInt(key: String, defValue: Int): Int {
        HTLogger.v(TAG, String.format(Locale.ENGLISH, "getInt: for key %s, default value %d", key, defValue))
        // The sentinel default tells a missing key apart from a stored value. For example, a
        // stored "42" gives 42, while a stored "abc" logs a warning and gives defValue.
        val result = getString(key, NOT_EXIST) ?: NOT_EXIST
        return when {
            NOT_EXIST == result -> defValue
            else -> try {
                result.toInt()
            } catch (e: NumberFormatException) {
                HTLogger.w(TAG, "Can't parse int for key $key. Got error: ${e.message}")
                defValue
            }
        }
    }

    override fun getLong(key: String, defValue: Long): Long {
        HTLogger.v(TAG, String.format(Locale.ENGLISH, "getLong: for key %s, default value %d", key, defValue))
        val result = getString(key, NOT_EXIST) ?: NOT_EXIST
        return when {
            NOT_EXIST == result -> defValue
            else -> try {
                result.toLong()
            } catch (e: NumberFormatException) {
                HTLogger.w(TAG, "Can't parse long for key $key. Got error: ${e.message}")
                defValue
            }
        }
    }

    override fun getBoolean(key: String, defValue: Boolean): Boolean {
        HTLogger.v(TAG, String.format(Locale.ENGLISH, "getBoolean: for key %s, default value %s", key, defValue))
        // parseBoolean gives true only for "true" in any letter case. Any other stored text, such
        // as "yes", gives false rather than defValue.
        val result = getString(key, NOT_EXIST)
        return when {
            NOT_EXIST == result -> defValue
            else -> try {
                java.lang.Boolean.parseBoolean(result)
            } catch (e: NumberFormatException) {
                HTLogger.w(TAG, "Can't parse boolean for key $key. Got error: ${e.message}")
                defValue
            }
        }
    }

    override fun put(key: String, value: String?): Boolean {
        // Synchronizing here keeps the count and the insert-or-update together, so two threads
        // writing the same new key can't both insert and break the UNIQUE constraint.
        return synchronized(databaseLock) {
            HTLogger.v(TAG, "put value $value, for key $key")
            var result = false
            val values = ContentValues(5)

            val currentTime: Time = Time.now()
            values.put(KEY, key)
            values.put(VALUE, value)
            values.put(MODULE, MODULE_NAME)
            // UPDATED is set on every write; CREATED is set only when the row is first inserted.
            values.put(UPDATED, currentTime.timestamp)
            val whereArgs = arrayOf(values.getAsString(MODULE), values.getAsString(KEY))
            if (DatabaseUtils.queryNumEntries(
                    mDb,
                    TABLE_NAME,
                    "$MODULE = ? AND $KEY = ?",
                    whereArgs
                ) == 0L
            ) {
                values.put(CREATED, currentTime.timestamp)
                // insert returns the new row id, or -1 on failure, so only a positive id counts as
                // success.
                if (mDb.insert(
                        TABLE_NAME,
                        null,
                        values
                    ) > 0
                ) {
                    result = true
                }
            } else {
                // The number of updated rows is not checked, so this branch always reports
                // success.
                mDb.update(TABLE_NAME, values, "$MODULE = ? AND $KEY = ?", whereArgs)
                result = true
            }
            result
        }
    }

    override fun put(key: String, value: Int): Boolean {
        HTLogger.v(TAG, "put int $value for key $key")
        // Stored as a decimal string, which getInt parses back.
        return put(key, value.toString())
    }

    override fun put(key: String, value: Long): Boolean {
        HTLogger.v(TAG, "put long $value for key $key")
        return put(key, value.toString())
    }

    override fun put(key: String, value: Boolean): Boolean {
        HTLogger.v(TAG, "put boolean $value for key $key")
        return put(key, value.toString())
    }

    override suspend fun delete(keys: Collection<String>) {
        HTLogger.v(TAG, "Deleting entries: $keys")
        synchronized(databaseLock) {
            val keysToDelete = keys.filterNotNull()
            // Builds one placeholder per key, so ["a", "b"] becomes KEY IN (?, ?). The delete
            // matches KEY in every module.
            mDb.delete(
                TABLE_NAME,
                "$KEY IN (${keysToDelete.joinToString(", ") {
                    "?"
                }})",
                keysToDelete.toTypedArray()
            )
            HTLogger.v(TAG, "Table $TABLE_NAME was deleted")
        }
    }

    companion object {
        private const val TAG = "SqliteDataStorage"

        /**
         * Public, unlike the other constants, so code outside this class can refer to the database
         * file name.
         */
        val DATABASE_NAME = "dranetec-settings.db"

        private const val OLD_DATABASE_NAME = "tray.db"

        private const val MODULE_NAME = "com.dranetec.core.sdk"

        /**
         * Changing this number makes SQLiteOpenHelper call onUpgrade or onDowngrade when an
         * existing database is opened.
         */
        private const val DEFAULT_STORAGE_VERSION = 2

        private const val TABLE_NAME = "Settings"

        private const val KEY = "KEY"

        private const val VALUE = "VALUE"

        private const val MODULE = "MODULE"

        private const val CREATED = "CREATED"

        private const val UPDATED = "UPDATED"

        private const val MIGRATED_KEY = "MIGRATED_KEY"

        private const val OLD_TABLE_NAME = "TrayPreferences"

        /**
         * Used as the default in the typed getters to detect a missing key. A stored value that
         * equals this text also reads back as the default.
         */
        private const val NOT_EXIST = "not exist"
    }

}
