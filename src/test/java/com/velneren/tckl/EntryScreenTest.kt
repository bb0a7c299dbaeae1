/*
 * Drives the list screen's checks for updates and remote config with no Play Store present. Log
 * lines show that remote config falls back to its default. They also show that an update request
 * is made twice on setup and once more on each resume. A DOWNLOADED install state then brings up a
 * snackbar offering a restart.
 */
package com.velneren.tckl

import android.widget.Button
import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.model.InstallStatus
import com.velneren.tckl.ui.TickleListActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLog

class EntryScreenTest : AppTest() {

    @Test
    fun checksUpdatesAndRemoteConfig() {
        val controller = Robolectric.buildActivity(TickleListActivity::class.java).setup()
        val activity = controller.get()
        // The fetch fails here, so the screen logs that it is using the default value 1.
        waitFor { ShadowLog.getLogsForTag("~#BaseEntryActivity").any { it.msg == "Failed :( default highest_available_version: 1" } }
        // No Play Store here: each update info request Play Core makes ends in its error -9.
        fun updateRequests() = ShadowLog.getLogsForTag("PlayCore").count { it.msg.endsWith("AppUpdateService : onError(-9)") }
        waitFor { updateRequests() == 2 }
        // A pause followed by a resume triggers one more update request.
        controller.pause().resume()
        waitFor { updateRequests() == 3 }

        // Passes a DOWNLOADED install state straight to the activity's listener, the way Play Core
        // would after a download finishes.
        activity.onStateUpdate(InstallState.a(InstallStatus.DOWNLOADED, 0, 0, 0, app.packageName))
        idle()
        assertEquals("RESTART", activity.findViewById<Button>(com.google.android.material.R.id.snackbar_action).text)
    }
}
