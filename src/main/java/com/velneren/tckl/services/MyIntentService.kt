/*
 * Records tickle history off the main thread: addHistory packs a tickle id, status name and
 * optional message into an ADD_HISTORY intent, and the service decodes it on its worker thread,
 * inserts a History row through the injected repository and toasts the status. Intents with any
 * other action, or null, are ignored.
 */
package com.velneren.tckl.services

import android.app.IntentService
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.velneren.tckl.data.History
import com.velneren.tckl.data.TickleRepository
import org.koin.android.ext.android.inject
import org.koin.core.KoinComponent

/**
 * addHistory and onHandleIntent must share this action and the extra keys below, or intents are
 * dropped or decoded with defaults.
 */
private const val ADD_HISTORY = "com.velneren.tckl.action.ADD_HISTORY"

private const val EXTRA_TICKLE_ID = "com.velneren.tckl.extra.TICKLE_ID"
private const val EXTRA_STATUS = "com.velneren.tckl.extra.STATUS"
private const val EXTRA_MESSAGE = "com.velneren.tckl.extra.MESSAGE"

/**
 * An [IntentService] subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
class MyIntentService : IntentService("MyIntentService"), KoinComponent {

    val repository: TickleRepository by inject()

    override fun onHandleIntent(intent: Intent?) {
        when (intent?.action) {
            ADD_HISTORY -> {
                val tickleId = intent.getLongExtra(EXTRA_TICKLE_ID, -1)
                val status = intent.getStringExtra(EXTRA_STATUS)
                val message = intent.getStringExtra(EXTRA_MESSAGE)
                // status is forced non-null, so an intent lacking EXTRA_STATUS throws here; a
                // missing tickle id becomes -1.
                handleActionAddHistory(tickleId, status!!, message)
            }
        }
    }

    /**
     * The match is case sensitive, e.g. "SENT" maps to SENT but "sent" to ERROR.
     */
    private fun handleActionAddHistory(tickleId: Long, status: String, message: String? = null) {
        // Names that don't match are stored as ERROR, while the toast still shows the raw string.
        val history = History(tickleId, status = when (status) {
            History.Status.SENT.name -> History.Status.SENT
            History.Status.DELIVERED.name -> History.Status.DELIVERED
            History.Status.ERROR.name -> History.Status.ERROR
            History.Status.PAUSED.name -> History.Status.PAUSED
            History.Status.CREATED.name -> History.Status.CREATED
            History.Status.ENQUEUED.name -> History.Status.ENQUEUED
            History.Status.DELETED.name -> History.Status.DELETED
            History.Status.SENDING.name -> History.Status.SENDING
            History.Status.STOPPED.name -> History.Status.STOPPED
            History.Status.UPDATED.name -> History.Status.UPDATED
            else -> History.Status.ERROR
        }, statusMessage = message)
        repository.insert(history)
        // Toasts need the main looper, so the call is posted from the worker thread.
        Handler(Looper.getMainLooper()).post {
            Toast.makeText(applicationContext, status, Toast.LENGTH_LONG).show()
        }
    }

    companion object {
        /**
         * Starts this service to add a history log asynchronously.
         */
        fun addHistory(context: Context, tickleId: Long, status: String, message: String? = null) {
            // IntentService handles queued intents one at a time, in order.
            with(Intent(context, MyIntentService::class.java).apply {
                action = ADD_HISTORY
                putExtra(EXTRA_TICKLE_ID, tickleId)
                putExtra(EXTRA_STATUS, status)
                putExtra(EXTRA_MESSAGE, message)
            }) { context.startService(this) }
        }
    }
}
