/*
 * Sends one tickle's stored text as an SMS each time WorkManager runs this worker, and builds the
 * periodic request that schedules it. doWork loads the tickle named in the input data, records
 * SENDING, checks permissions and hands the text to SmsManager with broadcasts for the sent and
 * delivered receivers. A completed send stamps scheduledOn and returns success. An exception
 * unschedules the tickle and records ERROR and STOPPED. Every other path ends in failure, with any
 * reason under "message".
 */
package com.velneren.tckl.services

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.telephony.SmsManager
import android.util.Log
import android.widget.Toast
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.velneren.tckl.APPLICATION_PERMISSIONS
import com.velneren.tckl.checkApplicationPermissions
import com.velneren.tckl.data.History
import com.velneren.tckl.data.Tickle
import com.velneren.tckl.data.TickleRepository
import java.util.concurrent.TimeUnit
import org.koin.core.KoinComponent
import org.koin.core.inject

class MessageWorker(private val appContext: Context, workerParameters: WorkerParameters)
    : Worker(appContext, workerParameters), KoinComponent {

    private val repository: TickleRepository by inject()

    override fun doWork(): Result {
        var message: String? = null
        val output = Data.Builder()
        // A missing id yields -1; when getTickle returns null, the run branch below sets the
        // failure message.
        val tickleId = inputData.getLong(EXTRA_KEY_TICKLE_ID, -1)
        repository.getTickle(tickleId)?.let { tickle ->
            val contact = tickle.contact
            // We want to know if the message was actually sent.
            repository.insert(History(tickleId, status = History.Status.SENDING))
            // Any exception inside, including the permission check, lands in the catch and stops
            // the tickle.
            try {
                // Just in case user decides to revoke a permission, we want to know.
                if (checkApplicationPermissions(appContext, *APPLICATION_PERMISSIONS) != PackageManager.PERMISSION_GRANTED)
                    throw IllegalStateException("User has revoked a required permission.")
                // When the SMS has been sent.
                val sentIntent = Intent(appContext, SmsSentReceiver::class.java)
                        .apply { putExtra(EXTRA_KEY_TICKLE_ID, tickle.id) }
                // The tickle id is the request code for both PendingIntents, which stay distinct
                // because they target different receiver classes.
                val sentPI = PendingIntent.getBroadcast(appContext, tickleId.toInt(), sentIntent, 0)

                // When the SMS has been delivered.
                val deliveredIntent = Intent(appContext, SmsDeliveredReceiver::class.java)
                        .apply { putExtra(EXTRA_KEY_TICKLE_ID, tickle.id) }
                val deliveredPI = PendingIntent.getBroadcast(appContext, tickleId.toInt(), deliveredIntent, 0)

                // divideMessage splits long text into parts, while each callback list holds a
                // single PendingIntent.
                SmsManager.getDefault().sendMultipartTextMessage(contact.phone, null, SmsManager.getDefault().divideMessage(tickle.message),
                        arrayListOf(sentPI), arrayListOf(deliveredPI))

                // We want to know when the latest text has been sent.
                tickle.scheduledOn = System.currentTimeMillis()
                repository.update(tickle)
                // Returning here skips the failure result at the end, which only a caught
                // exception or a missing tickle reaches.
                return Result.success()

            } catch (e: Exception) {
                // The SMS could not be sent
                Handler(Looper.getMainLooper()).post {
                    Toast.makeText(appContext, e.localizedMessage, Toast.LENGTH_LONG).show()
                }
                message = e.localizedMessage
                Log.e(TAG, "SMS could not be sent.", e)

                tickle.scheduled = false
                repository.update(tickle)
                // Update history
                repository.insert(History(tickleId, status = History.Status.ERROR, statusMessage = e.localizedMessage))
                repository.insert(History(tickleId, status = History.Status.STOPPED, statusMessage = "Cancelled due to Error."))

            }
        } ?: run {
            message = "Tickle for id:$tickleId was null."
        }

        // If there is an error
        message?.let {
            Log.e(TAG, it)
            output.putString("message", it)
        }

        // Output holds the reason only when one was set and non-null.
        return Result.failure(output.build())
    }

    companion object {
        private const val TAG = "~#MessageWorker"
        const val EXTRA_KEY_TICKLE_ID = "tickleId"

        internal fun getPeriodicWorkRequest(minIntervalInDays: Long, tickle: Tickle, sendImmediate: Boolean): PeriodicWorkRequest {
            // Repeats at most once per minIntervalInDays days and only on a connected network; the
            // tag embeds the tickle id, e.g. id 42 gives a tag ending in periodicWork.42.
            val builder = PeriodicWorkRequest.Builder(MessageWorker::class.java, minIntervalInDays, TimeUnit.DAYS)
                    .setInputData(Data.Builder().putLong(EXTRA_KEY_TICKLE_ID, tickle.id).build())
                    .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                    .addTag("com.velneren.tckl.periodicWork.${tickle.id}")

            // For minIntervalInDays = 7, sendImmediate sends after 10 seconds; otherwise the first
            // send waits 7 days.
            if (sendImmediate) {
                builder.setInitialDelay(10, TimeUnit.SECONDS)
            } else {
                builder.setInitialDelay(minIntervalInDays, TimeUnit.DAYS)
            }
            return builder.build()
        }
    }

}
