/*
 * Records the delivery report for one outgoing SMS. The platform broadcasts to this receiver with
 * the result code of the delivery. The receiver then logs an analytics event and adds a DELIVERED
 * or ERROR History row for the tickle whose id comes in the intent. A missing intent, a missing or
 * negative id, or a null context throws instead of being ignored.
 */
package com.velneren.tckl.services

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.velneren.tckl.data.DbAsyncTask
import com.velneren.tckl.data.History
import com.velneren.tckl.data.TickleRepository
import com.google.firebase.analytics.FirebaseAnalytics
import org.koin.core.KoinComponent
import org.koin.core.inject

class SmsDeliveredReceiver : BroadcastReceiver(), KoinComponent {
    private val repository: TickleRepository by inject()
    private val firebaseAnalytics: FirebaseAnalytics by inject()

    override fun onReceive(context: Context?, intent: Intent?) {
        // getLongExtra returns -1 when the extra is absent, so -1 also means "unknown" and is
        // rejected on the next line; only a null intent reaches this throw.
        val tickleId = intent?.getLongExtra(MessageWorker.EXTRA_KEY_TICKLE_ID, -1) ?: throw IllegalStateException("tickleId was null.")
        if (tickleId < 0) throw IllegalStateException("tickleId was unknown.")

        context?.apply {
            // resultCode is the receiver's own result, set by whoever sent the delivery
            // PendingIntent; every value other than RESULT_OK takes the failure branch.
            when (resultCode) {
                Activity.RESULT_OK -> {
                    firebaseAnalytics.logEvent("tickle_delivered", null)

                    Log.v(TAG, "Message Delivered")
                    DbAsyncTask(
                        block = {
                            repository.insert(
                                History(
                                    tickleId,
                                    status = History.Status.DELIVERED
                                )
                            )
                        }
                    ).execute()
                }
                else -> {
                    // The raw code goes into the analytics bundle so that failures can be told
                    // apart; resultData may be null and is stored as the status message unchanged.
                    val bundle = Bundle().apply { this.putInt("code", resultCode) }
                    firebaseAnalytics.logEvent("delivery_failed", bundle)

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
        private const val TAG = "~#SmsDeliveredReceiver"
    }
}
