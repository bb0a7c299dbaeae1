/*
 * Sets up the app's single Room database holding tickle_table and history_table, with migrations
 * from versions 1 and 2 up to 3. getInstance builds it lazily under a lock with those migrations,
 * dropping and recreating tables when no path exists, and registers a callback that runs an empty
 * populate task on first creation. destroyInstance clears the cached object so the next call
 * builds a new one.
 */
package com.velneren.tckl.data

import android.content.Context
import android.os.AsyncTask

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(entities = [Tickle::class, History::class], version = 3)
@TypeConverters(PeriodTypeConverter::class, StatusTypeConverter::class)
abstract class TickleDatabase : RoomDatabase() {
    abstract fun tickleDao(): TickleDao?

    class PopulateDbAsyncTask(db: TickleDatabase?) : AsyncTask<Unit, Unit, Unit>() {
        private val tickleDao: TickleDao?

        override fun doInBackground(vararg params: Unit) {
            // Currently not doing anything
        }

        init {
            tickleDao = db?.tickleDao()
        }
    }

    companion object {
        @Volatile
        private var instance: TickleDatabase? = null

        /**
         * Rebuilds tickle_table through a copy so the new promptForMessage column exists with
         * DEFAULT 0; copied rows take that default because the insert leaves the column out.
         */
        val MIGRATION_1_2: Migration = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // The steps commit together only once setTransactionSuccessful marks the
                // transaction before endTransaction.
                database.beginTransaction()
                database.execSQL("CREATE TABLE IF NOT EXISTS tickle_tmp (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, message TEXT NOT NULL, repeat TEXT NOT NULL, wobble INTEGER NOT NULL, scheduled INTEGER NOT NULL, scheduledOn INTEGER NOT NULL, minimumInterval INTEGER NOT NULL, promptForMessage INTEGER NOT NULL DEFAULT 0, name TEXT, phone TEXT)")
                database.execSQL("INSERT INTO tickle_tmp (id, message, repeat, wobble, scheduled, scheduledOn, minimumInterval, name, phone) SELECT id, message, repeat, wobble, scheduled, scheduledOn, minimumInterval, name, phone FROM tickle_table")
                database.execSQL("DROP TABLE IF EXISTS tickle_table")
                database.execSQL("ALTER TABLE tickle_tmp RENAME TO tickle_table")
                database.setTransactionSuccessful()
                database.endTransaction()
            }
        }

        /**
         * Version 2's tickle_table, as MIGRATION_1_2 leaves it, is already version 3's; version 3
         * adds history_table.
         */
        val MIGRATION_2_3: Migration = object : Migration(2, 3) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Columns must match what Room derives from History, or Room's schema check fails
                // after migrating.
                database.execSQL("CREATE TABLE IF NOT EXISTS history_table (tickleId INTEGER NOT NULL, timestamp INTEGER NOT NULL, status TEXT NOT NULL, statusMessage TEXT, id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)")
            }
        }

        private val roomCallback = object : RoomDatabase.Callback() {
            // Room calls onCreate only when the database file is first created, not after a
            // migration.
            override fun onCreate(db: SupportSQLiteDatabase) {
                super.onCreate(db)
                PopulateDbAsyncTask(instance).execute()
            }
        }

        fun getInstance(context: Context): TickleDatabase? {
            if (instance == null) {
                // Only one thread builds at a time, and instance is checked again inside the lock,
                // so two callers that both saw null share one database.
                synchronized(TickleDatabase::class) {
                    if (instance == null) instance = Room.databaseBuilder(
                            context.applicationContext,
                            TickleDatabase::class.java,
                            "tickle_database"
                    )
                            .addMigrations(MIGRATION_1_2, MIGRATION_2_3)
                            .fallbackToDestructiveMigration()
                            .addCallback(roomCallback)
                            .build()
                }
            }

            return instance
        }

        /**
         * Only drops the reference; the next getInstance builds a new object.
         */
        fun destroyInstance() {
            instance = null
        }
    }
}
