/*
 * Turns each incoming push message that carries a notification payload into a system notification
 * on the tickle-sent channel, which opens TickleListActivity when tapped. It also logs every
 * message's data map and each refreshed registration token.
 */
package com.velneren.tckl.services

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationCompat
import com.velneren.tckl.R
import com.velneren.tckl.TcklApplication
import com.velneren.tckl.ui.TickleListActivity
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class TickleFirebaseMessagingService : FirebaseMessagingService() {
    companion object {
        private const val TAG = "~#TickleFirebaseMessagingService"
    }

    /**
     * Fire off notification with Tickle Sent Channel
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.v(TAG, remoteMessage.data.toString())
        // The builder stays null for data-only messages, and the title and body are copied
        // straight from the notification payload.
        val builder = remoteMessage.notification?.let {
            NotificationCompat.Builder(applicationContext, TcklApplication.NOTIFICATION_CHANNEL_ID_TICKLE_SENT)
                .apply {
                    setContentTitle(it.title)
                    setContentText(it.body)
                    setSmallIcon(R.drawable.ic_stat_notification)
                    setAutoCancel(true)
                }
        }

        val notificationIntent = Intent(this, TickleListActivity::class.java)

        // Request code 0 with FLAG_UPDATE_CURRENT makes repeated messages reuse one PendingIntent
        // instead of creating a new one each time.
        val intent = PendingIntent.getActivity(
            this,
            0,
            notificationIntent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )

        builder?.run {
            setContentIntent(intent)
        }

        // The notification id is fixed at 0, so each new message replaces the previous
        // notification rather than stacking beside it.
        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Data-only messages carry no notification payload, so there is nothing to show
        builder?.let { notificationManager.notify(0, it.build()) }
    }

    override fun onNewToken(token: String) {
        Log.v(TAG, "Token $token")
        super.onNewToken(token)
    }

}
