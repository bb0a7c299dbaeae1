/*
 * Sets up the app when the process starts and schedules tickles with WorkManager. On the main
 * thread, onCreate installs an uncaught-exception handler that reports crashes. All other setup
 * runs in order on an IO coroutine: it starts Koin, registers a process lifecycle observer,
 * configures Remote Config, runs the one-time first-launch setup and re-enqueues missed tickles.
 * The preferences and analytics fields are resolved lazily from Koin, so anything that reads them
 * must run after startKoin in that coroutine. A marker file in noBackupFilesDir decides whether
 * the first-launch steps run.
 */
package com.velneren.tckl

import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.StrictMode
import android.util.Log
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.work.Configuration
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.WorkManager
import com.velneren.tckl.data.Tickle
import com.velneren.tckl.data.TickleRepository
import com.velneren.tckl.di.dbModule
import com.velneren.tckl.di.firebaseAnalyticsModule
import com.velneren.tckl.di.preferencesModule
import com.velneren.tckl.di.remoteConfigModule
import com.velneren.tckl.di.repositoryModule
import com.velneren.tckl.di.uiModule
import com.velneren.tckl.services.MessageWorker
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfigSettings
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.android.ext.koin.androidContext
import org.koin.android.ext.koin.androidLogger
import org.koin.core.KoinComponent
import org.koin.core.context.startKoin
import org.koin.core.inject
import org.koin.core.logger.Level

class TcklApplication: Application(), KoinComponent, Configuration.Provider {

    companion object {
        private const val PREFERENCE_KEY_NOTIFICATION_CHANNEL_ID_TICKLE_SENT = "notification_channel_id_tickle_sent"
        private const val NOTIFICATION_CHANNEL_NAME_TICKLE_SENT = "TICKLE SENT"
        const val NOTIFICATION_CHANNEL_ID_TICKLE_SENT = "com.velneren.tckl.tickle_sent"
        /**
         * Passed to WorkManager as its maximum scheduler limit in getWorkManagerConfiguration.
         */
        const val MAX_JOB_COUNT = 50

        private const val TAG = "~#TcklApplication"

    }

    /**
     * Captured when the object is built, before onCreate replaces the default handler, so the new
     * handler can pass crashes on to the earlier one; it may be null.
     */
    private val defaultUncaughtHandler = Thread.getDefaultUncaughtExceptionHandler()

    /**
     * Resolved from Koin on first access, so reading it before startKoin has finished would fail.
     */
    private val preferences: SharedPreferences by inject()

    @Suppress("RECEIVER_NULLABILITY_MISMATCH_BASED_ON_JAVA_ANNOTATIONS")
    internal val firebaseAnalytics: FirebaseAnalytics by inject()

    /**
     * StrictMode is switched on before super.onCreate so that work done during startup is already
     * checked.
     */
    override fun onCreate() {
        runIfDebug {
            setStrictMode()
        }

        super.onCreate()

        // Gets analytics through FirebaseAnalytics.getInstance rather than the injected field,
        // which works even if the crash happens before Koin has started. After reporting, the
        // exception goes to the previous handler so the usual crash handling still happens.
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            FirebaseCrashlytics.getInstance().recordException(e)
            // When the exception has no localized message, the event records "Unknown Error".
            FirebaseAnalytics.getInstance(this).logEvent("caught_exception", Bundle().apply { putString("message", e.localizedMessage ?: "Unknown Error") })
            this.defaultUncaughtHandler?.uncaughtException(t, e)

        }

        // The following steps run one after another on a background thread, so startKoin has
        // finished before anything below uses injected values.
        CoroutineScope(Dispatchers.IO).launch {
            startKoin {
                runIfDebug { androidLogger(Level.ERROR) }
                androidContext(this@TcklApplication)
                modules(listOf(dbModule, repositoryModule, uiModule, remoteConfigModule, firebaseAnalyticsModule, preferencesModule))
            }

            // The process lifecycle takes observers on the main thread only.
            withContext(Dispatchers.Main) { ProcessLifecycleOwner.get().lifecycle.addObserver(AppLifecycleObserver()) }

            runIfDebug {
                outputPushTokenToLogcat()
            }

            setupRemoteConfig()

            // The marker file lives in noBackupFilesDir, so it is missing on the first launch
            // after a fresh install or a restore from backup.
            if(!File("$noBackupFilesDir/notification_channel").exists()) {
                firebaseAnalytics.logEvent("restore_from_backup", null)
                // Scheduling runs before createNotificationChannel, which writes the marker file.
                // If scheduling throws, no marker is written and the whole first-launch block runs
                // again on the next start.
                scheduleTickles()
                createNotificationChannel()
            }

            detectInstallOrUpdate()

            sendMissedTickles()
        }
    }

    /**
     * Passes Long.MAX_VALUE as the cutoff and enqueues each returned tickle whose scheduled flag
     * is set.
     */
    internal fun scheduleTickles() {
        val repository: TickleRepository by inject()
        repository.getMissedTickles(Long.MAX_VALUE).filter { it.scheduled }.forEach { enqueueTickle(it) }
    }

    internal fun sendMissedTickles() {
        val repository: TickleRepository by inject()
        // Example: with minimumInterval 3 and scheduledOn four days ago, four days ago plus three
        // days is one day ago, so the tickle is enqueued. If scheduledOn was two days ago, the sum
        // is a day ahead, so the tickle is skipped.
        val cutoff: Long = System.currentTimeMillis()
        // A scheduled tickle counts as missed only once its scheduled time plus its minimum interval
        // (in days) is in the past; the clock is read again here rather than reusing cutoff.
        repository.getMissedTickles(cutoff).filter { it.scheduled && it.scheduledOn + TimeUnit.DAYS.toMillis(it.minimumInterval) < System.currentTimeMillis() }.forEach {
            enqueueTickle(it)
        }
    }

    private fun enqueueTickle(tickle: Tickle) {
        // The tickle id is the unique work name, and REPLACE swaps out any existing work with that
        // name. Enqueuing the same tickle from both scheduleTickles and sendMissedTickles
        // therefore leaves one periodic job for it.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(tickle.id.toString(), ExistingPeriodicWorkPolicy.REPLACE,
            MessageWorker.getPeriodicWorkRequest(tickle.minimumInterval, tickle, false))
    }

    /**
     * Detect when an update has been installed and log appropriate message for metrics tracking.
     */
    internal fun detectInstallOrUpdate() {
        var shouldWriteCurrentVersion = false
        // A stored value of 0, which is also the default when the key is absent, is treated as a
        // fresh install.
        val lastVersion = preferences.getInt("app_version_code", 0)
        when {
            lastVersion == 0 -> {
                firebaseAnalytics.logEvent("app_installed", Bundle())
                shouldWriteCurrentVersion = true
            }
            // The current version is fixed at 1, so a stored value of 1 or more matches neither
            // branch and nothing is written.
            lastVersion < 1 -> {
                firebaseAnalytics.logEvent("app_updated", Bundle().apply { putInt("last_version", lastVersion); putInt("current_version", 1) })
                shouldWriteCurrentVersion = true
            }
        }

        if(shouldWriteCurrentVersion) {
            preferences.edit().putInt("app_version_code", 1).apply()
        }
    }

    internal fun setupRemoteConfig() {
        val remoteConfig = FirebaseRemoteConfig.getInstance()
        val configSettings = remoteConfigSettings {
            // Remote Config fetches are limited to at most one per hour.
            minimumFetchIntervalInSeconds = 3600 // one hour
        }
        // Both calls are asynchronous, and this method returns without waiting for them to finish.
        remoteConfig.setConfigSettingsAsync(configSettings)
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)
    }

    internal fun createNotificationChannel() {
        // Notification channels exist only from API 26, so older devices skip straight to writing
        // the marker file.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.d(TAG, "Creating notification channel.")
            // Create the NotificationChannel
            val name = NOTIFICATION_CHANNEL_NAME_TICKLE_SENT
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel(NOTIFICATION_CHANNEL_ID_TICKLE_SENT, name, importance).apply {
                enableLights(true)
                enableVibration(true)
                lightColor = Color.MAGENTA
                lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            }
            // Register the channel with the system
            val notificationManager: NotificationManager = this.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }

        // Marks that the first-launch setup has run (below O there is no channel to create).
        File("$noBackupFilesDir/notification_channel").createNewFile()
    }

    internal fun outputPushTokenToLogcat() {
        val fbInstance = FirebaseInstanceId.getInstance()
        fbInstance.instanceId.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                Log.w(TAG, "getInstanceId failed", task.exception)
                return@addOnCompleteListener
            }
            // If the result or its token is null, nothing is logged.
            task.result?.token?.let { Log.d(TAG, "InstanceID: $it") }
        }
    }

    /* setStrictMode() is turned on for debug builds only.
    * Violations are written to the log and, on API 28 and above, also reported to Crashlytics.
    * */
    private fun setStrictMode() {
        val threadPolicy = StrictMode.ThreadPolicy.Builder()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // From API 28 on, each thread violation is also delivered on a dedicated single-thread
            // executor and recorded in Crashlytics.
            threadPolicy.penaltyListener(Executors.newSingleThreadExecutor(), { violation -> FirebaseCrashlytics.getInstance().recordException(violation) })
        }
        // Detects every kind of thread violation and logs each one, on any API level.
        threadPolicy
            .detectAll()
            .penaltyLog()
        StrictMode.setThreadPolicy(threadPolicy.build())

        val vmPolicy = StrictMode.VmPolicy.Builder()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            vmPolicy.penaltyListener(Executors.newSingleThreadExecutor(), { violation -> FirebaseCrashlytics.getInstance().recordException(violation) })
        }

        // The VM policy checks only for leaked SQLite and closable objects, and logs them.
        vmPolicy
            .detectLeakedSqlLiteObjects()
            .detectLeakedClosableObjects()
            .penaltyLog()
        StrictMode.setVmPolicy(vmPolicy.build())
    }

    /**
     * Supplies the configuration WorkManager uses when it initializes through this Application as
     * its Configuration.Provider, with a job cap of MAX_JOB_COUNT and logging from INFO up.
     */
    override fun getWorkManagerConfiguration(): Configuration {
        //Maximum number of jobs scheduled by WorkManager
        return Configuration.Builder().setMaxSchedulerLimit(MAX_JOB_COUNT)
            .setMinimumLoggingLevel(Log.INFO)
            .build()
    }

}
