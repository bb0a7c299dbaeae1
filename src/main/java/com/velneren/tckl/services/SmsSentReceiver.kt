/*
 * Handles the "sent" report for an outgoing SMS and builds the notification that follows a
 * successful send. On RESULT_OK the receiver looks up the tickle and records a SENT History row.
 * If the notify-me preference allows it, it also shows a notification through the
 * tickleSentNotification extension. Any other result code logs an analytics event and stores an
 * ERROR row that holds the result data. The notification offers pause, edit and history actions
 * that open app screens keyed by the tickle id, and tapping its body opens the default messaging
 * app.
 */
package com.velneren.tckl.services

import android.app.Activity
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import androidx.core.app.NotificationCompat
import com.velneren.tckl.R
import com.velneren.tckl.TcklApplication
import com.velneren.tckl.data.DbAsyncTask
import com.velneren.tckl.data.History
import com.velneren.tckl.data.Tickle
import com.velneren.tckl.data.TickleRepository
import com.velneren.tckl.ui.TickleActivity
import com.velneren.tckl.ui.TickleHistoryActivity
import com.velneren.tckl.ui.PREFS_KEY_NOTIFY_ME
import com.google.firebase.analytics.FirebaseAnalytics
import org.koin.core.KoinComponent
import org.koin.core.inject

class SmsSentReceiver : BroadcastReceiver(), KoinComponent {

    private val repository: TickleRepository by inject()
    private val preferences: SharedPreferences by inject()
    private val firebaseAnalytics: FirebaseAnalytics by inject()

    override fun onReceive(context: Context?, intent: Intent?) {
        // As in the delivery receiver, -1 is the fallback for an absent extra and is rejected just
        // below.
        val tickleId = intent?.getLongExtra(MessageWorker.EXTRA_KEY_TICKLE_ID, -1) ?: throw IllegalStateException("tickleId was null.")
        if (tickleId < 0) throw IllegalStateException("tickleId was unknown.")

        context?.apply {
            when (resultCode) {
                Activity.RESULT_OK -> {
                    Log.v(TAG, "Message Sent")
                    firebaseAnalytics.logEvent("tickle_sent", null)

                    // getTickle may return null; in that case no notification is shown, but the
                    // SENT row is still inserted afterwards.
                    val tickle = repository.getTickle(tickleId)
                    tickle?.apply {
                        // The preference defaults to true, so notifications stay on until the user
                        // turns them off.
                        if (preferences.getBoolean(PREFS_KEY_NOTIFY_ME, true)) {
                            tickleSentNotification(this)
                            firebaseAnalytics.logEvent("tickle_sent_notification_shown", null)
                        }

                        Log.v(TAG, this.toString())
                    }

                    repository.insert(History(tickleId, status = History.Status.SENT))
                }
                else -> {
                    val bundle = Bundle().apply { this.putInt("result_code", resultCode) }
                    firebaseAnalytics.logEvent("error_sending", bundle)

                    Log.e(TAG, "Error $resultData")
                    DbAsyncTask(
                        block = {
                            repository.insert(
                                History(
                                    tickleId,
                                    status = History.Status.ERROR,
                                    statusMessage = resultData
                                )
                            )
                        }
                    ).execute()
                }
            }
        } ?: throw IllegalStateException("context was null.")
    }

    companion object {
        private const val TAG = "~#SmsSentReceiver"
    }

}

/**
 * Builds the notification on the tickle-sent channel, in a shared group so that several sent
 * notices stack, and clears it when tapped.
 */
fun Context.tickleSentNotification(tickle: Tickle) {
    val notification = NotificationCompat.Builder(this, TcklApplication.NOTIFICATION_CHANNEL_ID_TICKLE_SENT)
        .setContentTitle("Tickle Sent")
        .setContentText("'${tickle.message}' sent to ${tickle.contact.name}")
        .setSmallIcon(R.drawable.ic_stat_notification)
        .setGroup("com.velneren.tckl.tickle_sent")
        .setAutoCancel(true)

    // Pause Option
    val pause = Intent(this, TickleHistoryActivity::class.java).apply {
        this.putExtra("tickleId", tickle.id)
        putExtra("pauseFromNotification", true)
    }
    // Each PendingIntent gets its own request code (1, 2, 3, and 0 for the content intent). Extras
    // are ignored when PendingIntents are matched, so without distinct codes the pause and history
    // actions, which target the same activity, would collapse into one. FLAG_UPDATE_CURRENT
    // rewrites the extras of an existing match.
    val pausePending = PendingIntent.getActivity(
        this@tickleSentNotification,
        1,
        pause,
        PendingIntent.FLAG_UPDATE_CURRENT
    )
    val pauseAction = NotificationCompat.Action(
        android.R.drawable.ic_media_pause,
        "Pause",
        pausePending
    )
    notification.addAction(pauseAction)

    // Edit Option
    val edit = Intent(this, TickleActivity::class.java).apply {
        // The edit screen reads the id under the key "tickle", not "tickleId", and is told that
        // the launch came from this receiver.
        this.putExtra("tickle", tickle.id)
        this.putExtra("origination", SmsSentReceiver::class.java.simpleName)
    }
    val editPending = PendingIntent.getActivity(
        this@tickleSentNotification,
        2,
        edit,
        PendingIntent.FLAG_UPDATE_CURRENT
    )
    val editAction = NotificationCompat.Action(
        android.R.drawable.ic_menu_edit,
        "Edit",
        editPending
    )
    notification.addAction(editAction)

    // History Option
    val history = Intent(this, TickleHistoryActivity::class.java).apply {
        this.putExtra("tickleId", tickle.id)
    }
    val historyPending = PendingIntent.getActivity(
        this@tickleSentNotification,
        3,
        history,
        PendingIntent.FLAG_UPDATE_CURRENT
    )
    val historyAction = NotificationCompat.Action(
        R.drawable.ic_stat_notification,
        "History",
        historyPending
    )
    notification.addAction(historyAction)

    // Launch Messages
    val launch = Intent(Intent.ACTION_MAIN).apply {
        this.addCategory(Intent.CATEGORY_APP_MESSAGING)
    }
    val launchPending = PendingIntent.getActivity(
        this@tickleSentNotification,
        0,
        launch,
        PendingIntent.FLAG_UPDATE_CURRENT
    )
    notification.setContentIntent(launchPending)

    // Show the notification
    val notificationManager =
        this.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // The tickle id, narrowed to Int, serves as the notification id, so a later send of the same
    // tickle replaces its earlier notification instead of adding another.
    notificationManager.notify(tickle.id.toInt(), notification.build())
}
