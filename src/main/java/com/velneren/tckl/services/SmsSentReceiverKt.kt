@file:JvmName("SmsSentReceiverKt")

package com.velneren.tckl.services

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.velneren.tckl.R
import com.velneren.tckl.data.Tickle
import com.velneren.tckl.ui.TickleActivity
import com.velneren.tckl.ui.TickleHistoryActivity

/**
 * Posts a "Tickle Sent" notification with Pause, Edit and History actions; tapping the body opens
 * the default messaging app.
 */
fun Context.tickleSentNotification(tickle: Tickle) {
    val notification = NotificationCompat.Builder(this, "com.velneren.tckl.tickle_sent")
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
    // Each PendingIntent uses its own request code (0–3); with FLAG_UPDATE_CURRENT, intents
    // sharing a code and target would overwrite each other's extras.
    val pausePending = PendingIntent.getActivity(
        this@tickleSentNotification,
        1,
        pause,
        PendingIntent.FLAG_UPDATE_CURRENT
    )
    // Pause opens TickleHistoryActivity like History does, but its extra "pauseFromNotification"
    // tells the activity apart.
    val pauseAction = NotificationCompat.Action(
        android.R.drawable.ic_media_pause,
        "Pause",
        pausePending
    )
    notification.addAction(pauseAction)

    // Edit Option
    val edit = Intent(this, TickleActivity::class.java).apply {
        // The key here is "tickle", not "tickleId" as in the other intents, so TickleActivity must
        // read that name.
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
    // The id is truncated to Int, so ids above Int range can collide; a new send for the same
    // tickle replaces its previous notification.
    notificationManager.notify(tickle.id.toInt(), notification.build())
}
