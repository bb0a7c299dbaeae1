package com.velneren.tckl.services

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import com.velneren.tckl.data.DbAsyncTask
import com.velneren.tckl.data.History
import com.velneren.tckl.data.TickleRepository
import com.google.firebase.analytics.FirebaseAnalytics
import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * Handles the sent callback for a tickle: logs it, optionally notifies the user, and appends a
 * History row.
 */
class SmsSentReceiver : BroadcastReceiver(), KoinComponent {

    private val repository: TickleRepository by inject()
    private val preferences: SharedPreferences by inject()
    private val firebaseAnalytics: FirebaseAnalytics by inject()

    override fun onReceive(context: Context?, intent: Intent?) {
        // A missing extra yields -1, which the next check rejects along with any other negative
        // id.
        val tickleId = intent?.getLongExtra("tickleId", -1) ?: throw IllegalStateException("tickleId was null.")
        if (tickleId < 0) throw IllegalStateException("tickleId was unknown.")

        context?.apply {
            when (resultCode) {
                Activity.RESULT_OK -> {
                    Log.v(TAG, "Message Sent")
                    firebaseAnalytics.logEvent("tickle_sent", null)

                    // Unlike the failure branch, this lookup and the insert below run directly in
                    // onReceive, not inside DbAsyncTask.
                    val ticklePrime = repository.getTickle(tickleId)
                    // If no tickle matches the id, no notification is shown, but the SENT history
                    // row is still written.
                    ticklePrime?.apply {
                        // Notifications default to on when the "notify_me" preference has never
                        // been set.
                        if (preferences.getBoolean("notify_me", true)) {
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
