/*
 * Runs TcklApplication's startup steps against a prepared state: a restore from backup, tickles
 * with different due times, and a stored version code. Startup work runs on onCreate's IO
 * coroutine, so checks wait for it to finish first.
 */
package com.velneren.tckl

import android.app.NotificationManager
import android.os.Bundle
import androidx.work.WorkInfo
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.ktx.get
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.context.stopKoin
import org.robolectric.shadows.ShadowLog

class StartupTest : AppTest() {
    /**
     * Kept in noBackupFilesDir, which Android leaves out of backups, so it is missing after a
     * restore.
     */
    private val marker get() = File(app.noBackupFilesDir, "notification_channel")

    @Test
    fun firstLaunchRestoresScheduledWork() {
        val scheduled = store("Ann", scheduled = true, scheduledOn = System.currentTimeMillis())
        val paused = store("Bob", scheduled = false, scheduledOn = System.currentTimeMillis())
        // As after a restore from backup: the tickles are back, the marker and settings are not.
        marker.delete()
        preferences.edit().clear().commit()
        ShadowLog.clear()
        // Stopping Koin lets onCreate start it again without clashing with the graph that is
        // already running.
        stopKoin()

        // Calls onCreate again on the running application. With the marker and settings gone, this
        // startup logs restore_from_backup and recreates the marker.
        app.onCreate()
        waitForStartup()
        assertTrue(marker.exists())

        // Only the scheduled tickle gets unique work, named by its id. The paused one gets none.
        assertEquals(listOf(WorkInfo.State.ENQUEUED), work(scheduled).map { it.state })
        assertEquals(emptyList<WorkInfo>(), work(paused))
        assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel(TcklApplication.NOTIFICATION_CHANNEL_ID_TICKLE_SENT))
        assertTrue(analytics().containsAll(listOf("restore_from_backup", "app_installed Bundle[{}]")))
        assertEquals(1L, FirebaseRemoteConfig.getInstance()["highest_available_version"].asLong())
        // app_installed is logged exactly once here.
        assertEquals(1, analytics().count { it.startsWith("app_installed") })
    }

    @Test
    fun missedTicklesAreOnlyOverdueScheduledOnes() {
        val weekAgo = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(8)
        val overdue = store("Ann", scheduled = true, scheduledOn = weekAgo)
        // Not yet due: a week has not passed, though a count of days added to milliseconds has.
        val notDue = store("Bob", scheduled = true, scheduledOn = System.currentTimeMillis() - 1000)
        val paused = store("Cid", scheduled = false, scheduledOn = weekAgo)

        // Called directly on the already started app, so the only work that appears comes from
        // this call.
        app.sendMissedTickles()

        assertEquals(1, work(overdue).size)
        assertEquals(emptyList<WorkInfo>(), work(notDue))
        assertEquals(emptyList<WorkInfo>(), work(paused))
    }

    @Test
    fun installOrUpdateIsLoggedOnlyOnce() {
        ShadowLog.clear()
        // Startup has already stored version code 1, so a second call logs nothing.
        app.detectInstallOrUpdate()
        assertEquals(emptyList<String>(), analytics())

        // A different stored code makes the call log app_updated with the old and current codes,
        // and then store the current code, 1.
        preferences.edit().putInt("app_version_code", -3).commit()
        app.detectInstallOrUpdate()
        assertEquals(listOf("app_updated " + Bundle().apply { putInt("last_version", -3); putInt("current_version", 1) }), analytics())
        assertEquals(1, preferences.getInt("app_version_code", 0))
    }
}
