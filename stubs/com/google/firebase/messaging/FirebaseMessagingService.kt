// Stand-in for Google's Firebase Cloud Messaging client, whose cloud service is not reachable here:
// it does only what the app calls. A push message arrives as an intent that starts the service:
// extras named "notification.title" and "notification.body" make its notification payload, every
// other string extra is its data. An intent with ACTION_NEW_TOKEN hands its "token" extra on.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

open class FirebaseMessagingService : Service() {

    open fun onMessageReceived(remoteMessage: RemoteMessage) {}

    open fun onNewToken(token: String) {}

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        intent?.let {
            if (it.action == ACTION_NEW_TOKEN) {
                it.getStringExtra("token")?.let { token -> onNewToken(token) }
            } else {
                onMessageReceived(RemoteMessage.fromIntent(it))
            }
        }
        stopSelf(startId)
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        const val ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN"
    }
}

class RemoteMessage(val data: Map<String, String>, val notification: Notification?) {

    class Notification(val title: String?, val body: String?)

    companion object {
        private const val PREFIX = "notification."

        internal fun fromIntent(intent: Intent): RemoteMessage {
            val extras = intent.extras
            val strings = extras?.keySet().orEmpty().mapNotNull { key -> extras?.getString(key)?.let { key to it } }.toMap()
            val notification = if (strings.keys.any { it.startsWith(PREFIX) })
                Notification(strings[PREFIX + "title"], strings[PREFIX + "body"]) else null
            return RemoteMessage(strings.filterKeys { !it.startsWith(PREFIX) }, notification)
        }
    }
}
