/*
 * Tests TickleDatabase directly. It checks the schema version and the column order Room creates,
 * the repository's count and missed-tickle queries, a migration from a version 1 file built by
 * hand, and the permission helpers. Each test starts from the application AppTest brings up.
 */
package com.velneren.tckl

import android.content.pm.PackageManager
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory
import com.velneren.tckl.data.Contact
import com.velneren.tckl.data.History
import com.velneren.tckl.data.Tickle
import com.velneren.tckl.data.TickleDatabase
import com.velneren.tckl.ui.TickleListActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class DatabaseTest : AppTest() {

    private fun SupportSQLiteDatabase.columns(table: String) =
        query("PRAGMA table_info($table)").use { c -> generateSequence { if (c.moveToNext()) c.getString(1) else null }.toList() }

    @Test
    fun schemaAndRepositoryQueries() {
        val db = TickleDatabase.getInstance(app)!!.openHelper.readableDatabase
        assertEquals(3, db.version)
        // The contact's name and phone are stored as the last two columns, after the tickle's own
        // fields.
        assertEquals(listOf("id", "message", "repeat", "wobble", "scheduled", "scheduledOn", "minimumInterval", "promptForMessage", "name", "phone"), db.columns("tickle_table"))
        assertEquals(listOf("tickleId", "timestamp", "status", "statusMessage", "id"), db.columns("history_table"))

        val now = System.currentTimeMillis()
        // Three tickles are stored: Ann is scheduled and overdue by 10 ms, Bob is paused with
        // scheduledOn 0, and Cid is scheduled 10 s ahead. The table is fresh, so the ids are 1, 2
        // and 3, and the History row below belongs to Ann.
        store("Ann", scheduled = true, scheduledOn = now - 10)
        store("Bob", scheduled = false)
        store("Cid", scheduled = true, scheduledOn = now + 10_000)
        runBlocking { dao.insert(History(1, status = History.Status.SENT)) }
        // getActiveTickleCount counts Ann and Cid. getTickleCount is 1 at this point and becomes 2
        // only after the repository insert below, which also writes a CREATED history row.
        assertEquals(2, repository.getActiveTickleCount())
        assertEquals(1, repository.getTickleCount())
        // Bob is returned even though he is paused, because his scheduledOn of 0 is before now.
        // Cid is not returned, because his time is still ahead.
        assertEquals(listOf("Ann", "Bob"), repository.getMissedTickles(now).map { it.contact.name })

        repository.insert(Tickle(contact = Contact("Dee", "5"), message = "Hi", repeat = Tickle.Period.WEEKLY, wobble = false))
        // repository.insert does its work off the test thread, so the test waits for the count to
        // change.
        waitFor { repository.getTickleCount() == 2 }
        assertEquals(History.Status.CREATED, history(tickles().last()).single().status)
    }

    @Test
    fun migrationFromVersionOneKeepsRows() {
        // Closing the instance and dropping the singleton before the file is deleted means the
        // next getInstance opens a new file.
        TickleDatabase.getInstance(app)!!.close()
        TickleDatabase.destroyInstance()
        app.deleteDatabase("tickle_database")
        // Builds a version 1 file with a plain SQLite helper. It has a tickle table without
        // promptForMessage, no history table, and one row with id 4.
        val helper = FrameworkSQLiteOpenHelperFactory().create(SupportSQLiteOpenHelper.Configuration.builder(app).name("tickle_database")
            .callback(object : SupportSQLiteOpenHelper.Callback(1) {
                override fun onCreate(db: SupportSQLiteDatabase) {
                    db.execSQL("CREATE TABLE tickle_table (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, message TEXT NOT NULL, repeat TEXT NOT NULL, wobble INTEGER NOT NULL, scheduled INTEGER NOT NULL, scheduledOn INTEGER NOT NULL, minimumInterval INTEGER NOT NULL, name TEXT, phone TEXT)")
                    db.execSQL("INSERT INTO tickle_table VALUES (4, 'Hi', 'WEEKLY', 1, 1, 5, 7, 'Ann', '555')")
                }
                override fun onUpgrade(db: SupportSQLiteDatabase, oldVersion: Int, newVersion: Int) {}
            }).build())
        // Opening the writable database runs onCreate. Closing the helper then releases the file
        // before Room opens it.
        helper.writableDatabase
        helper.close()

        // The app's own database opens the file through versions 2 and 3 and keeps the row.
        val dao = TickleDatabase.getInstance(app)!!.tickleDao()!!
        val tickle = runBlocking { dao.getTickle(4) }
        // The integer flags come back as the booleans true, and promptForMessage, which version 1
        // lacked, reads false.
        assertEquals(listOf(4L, "Hi", Tickle.Period.WEEKLY, true, true, 5L, 7L, false, Contact("Ann", "555")),
            with(tickle) { listOf(id, message, repeat, wobble, scheduled, scheduledOn, minimumInterval, promptForMessage, contact) })
        // Writing a history row for tickle 4 needs the history table that the later versions add.
        runBlocking { dao.insert(History(4, status = History.Status.SENT)) }
        assertEquals(1, runBlocking { dao.getCount() })
    }

    @Test
    fun permissionChecksNeedEveryPermissionAndSomeToCheck() {
        val activity = Robolectric.buildActivity(TickleListActivity::class.java).setup().get()
        // With no permissions passed in to check, the answer is still denied.
        assertEquals(PackageManager.PERMISSION_DENIED, checkApplicationPermissions(app))
        assertFalse(shouldShowRequestPermissionRationale(activity))
        // With every permission but the last granted, the answer is denied. Only when all of them
        // are granted does it become granted.
        shadowOf(app).grantPermissions(*APPLICATION_PERMISSIONS.dropLast(1).toTypedArray())
        assertEquals(PackageManager.PERMISSION_DENIED, checkApplicationPermissions(app, *APPLICATION_PERMISSIONS))
        shadowOf(app).grantPermissions(APPLICATION_PERMISSIONS.last())
        assertEquals(PackageManager.PERMISSION_GRANTED, checkApplicationPermissions(app, *APPLICATION_PERMISSIONS))
    }
}
