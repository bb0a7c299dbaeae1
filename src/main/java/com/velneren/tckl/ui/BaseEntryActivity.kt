package com.velneren.tckl.ui

import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.velneren.tckl.R
import com.google.android.material.snackbar.Snackbar
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.ktx.get
import org.koin.android.ext.android.inject

/**
 * All shared logic for top level flows goes in here.
 */
open class BaseEntryActivity : BaseActivity(), InstallStateUpdatedListener {
    private val appUpdateManager by lazy { AppUpdateManagerFactory.create(this) }
    private val firebaseRemoteConfig: FirebaseRemoteConfig by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        checkForAppUpdates()

        firebaseRemoteConfig.apply {
            // Read before fetchAndActivate completes, so both log lines show the previously active
            // or default value, not the freshly fetched one.
            val highestVersionAvailable = get("highest_available_version").asLong()

            // Passing the activity ties the listener to its lifecycle, so it is dropped once the
            // activity stops.
            fetchAndActivate()
                .addOnCompleteListener(this@BaseEntryActivity) { task ->
                    if (task.isSuccessful) {
                        Log.v(TAG, "Success!  highest_available_version: $highestVersionAvailable")
                    } else {
                        Log.v(
                            TAG,
                            "Failed :( default highest_available_version: $highestVersionAvailable"
                        )
                    }
                }
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume so a downloaded but uninstalled update prompts again, and an
        // interrupted immediate update is picked up again.
        appUpdateManager
            .appUpdateInfo
            .addOnSuccessListener { appUpdateInfo ->
                if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
                    // An update was downloaded but not yet installed.
                    popupSnackbarForCompleteUpdate()
                }

                if (appUpdateInfo.updateAvailability()
                    == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS
                ) {
                    // If an in-app update is already running, resume the update.
                    appUpdateManager.startUpdateFlowForResult(
                        appUpdateInfo,
                        AppUpdateType.IMMEDIATE,
                        this,
                        UPDATE_REQUEST_CODE
                    )

                }
            }
    }

    /**
     * When update info shows an update that may be installed at once, startUpdateFlowForResult is
     * called with IMMEDIATE, and its result comes back to onActivityResult under
     * UPDATE_REQUEST_CODE.
     */
    private fun checkForAppUpdates() {
        // Task that delivers the current update info.
        val appUpdateInfoTask = appUpdateManager.appUpdateInfo

        // Listen to changes in install state until the activity is destroyed
        appUpdateManager.registerListener(this)

        // Checks that the platform will allow the specified type of update.
        appUpdateInfoTask.addOnSuccessListener { appUpdateInfo ->
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)
            ) {
                // Starts an update immediately.
                // To start a flexible update instead, pass in AppUpdateType.FLEXIBLE
                appUpdateManager.startUpdateFlowForResult(
                    appUpdateInfo,
                    AppUpdateType.IMMEDIATE,
                    this,
                    UPDATE_REQUEST_CODE
                )
            }

            // Checks whether a flexible update is allowed once 5 days have passed since the update was available
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                // Staleness is null when the platform does not know how long the update has been
                // available, so it is checked before the non-null assertion.
                if (appUpdateInfo.clientVersionStalenessDays() != null && appUpdateInfo.clientVersionStalenessDays()!! >= DAYS_FOR_FLEXIBLE_UPDATE
                    && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)
                ) {

                }
            }

            // Checks whether an immediate update is allowed if the priority is high
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                // Play Core reports update priority on a 0 to 5 scale; 4 and above counts as high
                // here.
                if (appUpdateInfo.updatePriority() >= HIGH_PRIORITY_UPDATE
                    && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)
                ) {

                }
            }
        }

    }

    override fun onDestroy() {
        appUpdateManager.unregisterListener(this)
        super.onDestroy()
    }

    /**
     * Displays the snackbar notification and call to action.
     */
    private fun popupSnackbarForCompleteUpdate() {
        // LENGTH_INDEFINITE keeps the snackbar up until the user acts or it is replaced.
        Snackbar.make(
            findViewById(android.R.id.content),
            "An update has just been downloaded.",
            Snackbar.LENGTH_INDEFINITE
        ).apply {
            // completeUpdate restarts the app to install the downloaded update.
            setAction("RESTART") { appUpdateManager.completeUpdate() }
            setActionTextColor(resources.getColor(R.color.colorAccent3))
            show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only results for the update flow are handled; other request codes pass through to super
        // alone.
        if (requestCode == UPDATE_REQUEST_CODE) {
            if (resultCode != RESULT_OK) {
                Log.v("tag", "Update flow failed! Result code: $resultCode")
            }
        }
    }

    /**
     * Install state callback; DOWNLOADED here gives the same prompt as the check in onResume.
     */
    override fun onStateUpdate(state: InstallState) {
        if (state.installStatus() == InstallStatus.DOWNLOADING) {
            val bytesDownloaded = state.bytesDownloaded()
            val totalBytesToDownload = state.totalBytesToDownload()
        }

        if (state.installStatus() == InstallStatus.DOWNLOADED) {
            // After the update is downloaded, show a notification
            // and request user confirmation to restart the app.
            popupSnackbarForCompleteUpdate()
        }
    }

    companion object {
        private const val TAG = "~#BaseEntryActivity"
        /**
         * Must differ from any other request code this activity starts, or results would be mixed
         * up.
         */
        private const val UPDATE_REQUEST_CODE: Int = 842
        private const val DAYS_FOR_FLEXIBLE_UPDATE = 5
        private const val HIGH_PRIORITY_UPDATE = 4
    }
}
