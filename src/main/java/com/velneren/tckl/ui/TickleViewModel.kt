/*
 * Connects the tickle screens to TickleRepository: it exposes the stored tickles and a user-facing
 * message as LiveData, and logs each user action to FirebaseAnalytics. Scheduling first stamps the
 * interval and start time onto the tickle. It then saves the tickle, records an ENQUEUED History
 * row and enqueues periodic work named by the tickle id. Pausing and deleting cancel work by that
 * same name. Choosing a contact is a chain of callbacks through OnTickleDetails: each step gives
 * its result to the listener, which passes the lookup key, then the contact cursor, then the name
 * into the next call.
 */
package com.velneren.tckl.ui

import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.WorkManager
import com.velneren.tckl.TcklApplication
import com.velneren.tckl.data.Contact
import com.velneren.tckl.data.History
import com.velneren.tckl.data.Tickle
import com.velneren.tckl.data.TickleRepository
import com.velneren.tckl.data.getMinimumIntervalInDays
import com.velneren.tckl.services.MessageWorker
import com.velneren.tckl.toDateString
import com.google.firebase.analytics.FirebaseAnalytics
import java.util.concurrent.TimeUnit

class TickleViewModel constructor(
        private var repository: TickleRepository,
        val context: Context,
        val firebaseAnalytics: FirebaseAnalytics
) : ViewModel() {

    /**
     * Scheduling and update set this with value, which must run on the main thread; pausing uses
     * postValue, so it may run on another thread.
     */
    private val _messageForUser = MutableLiveData<String>()
    val messageForUser: LiveData<String>
        get() = _messageForUser
    val tickles: LiveData<List<Tickle>> = repository.getAllTickles()
    val contactEvent: LiveMessageEvent<PickContact> = LiveMessageEvent()

    fun create(tickle: Tickle) {
        // The count is read before the insert, so zero means the first tickle ever. For example,
        // with 3 already stored, "tickle_created" is logged with count 3.
        val count = repository.getTickleCount()
        if (count != 0) {
            val bundle = Bundle()
            bundle.putInt("count", count)
            firebaseAnalytics.logEvent("tickle_created", bundle)
        } else {
            firebaseAnalytics.logEvent("first_tickle_added", null)
        }

        Log.v(TAG, "Tickle Created")
        repository.insert(tickle)
    }

    fun getTickleHistory(tickleId: Long): LiveData<List<History>> {
        return repository.getTickleHistory(tickleId)
    }

    fun getLiveTickle(id: Long): LiveData<Tickle?> {
        return repository.getLiveTickle(id)
    }

    fun pauseTickle(tickle: Tickle) {
        firebaseAnalytics.logEvent("tickle_paused", null)
        cancelScheduledWork(tickle)
        // Flips the flag, so a scheduled tickle ends up unscheduled.
        tickle.scheduled = !tickle.scheduled
        _messageForUser.postValue("Paused Tickle for " + tickle.contact.name)
        repository.update(tickle)
        repository.insert(History(tickle.id, status = History.Status.PAUSED, statusMessage = "Paused by User"))
    }

    fun scheduleTickle(tickle: Tickle, sendImmediate: Boolean = false) {
        // The count is taken before this tickle is flagged. At MAX_JOB_COUNT or more, the method
        // returns before the tickle, its history or its work are touched.
        val tickleCount = repository.getActiveTickleCount()
        if (tickleCount == 0) {
            firebaseAnalytics.logEvent("first_tickle_scheduled", null)
        } else if (tickleCount >= TcklApplication.MAX_JOB_COUNT) {
            val bundle = Bundle()
            bundle.putInt("count", tickleCount)
            firebaseAnalytics.logEvent("too_many_tickles_scheduled", bundle)
            _messageForUser.value = "ERROR: Only 50 Tickles may be scheduled."
            return
        }

        val bundle = Bundle()
        bundle.putInt("active_count", tickleCount)
        bundle.putString("period", tickle.repeat.name)
        bundle.putBoolean("wobble", tickle.wobble)
        bundle.putBoolean("send_immediate", sendImmediate)
        firebaseAnalytics.logEvent("tickle_scheduled", bundle)


        val minimumInterval = tickle.repeat.getMinimumIntervalInDays(tickle.wobble)
        tickle.minimumInterval = minimumInterval
        tickle.scheduledOn = System.currentTimeMillis()
        tickle.scheduled = !tickle.scheduled
        // The date shown is the start time plus the interval in days. For example, an interval of
        // 7 shows now plus 604,800,000 ms.
        _messageForUser.value =
                "Scheduled Tickle for " + tickle.contact.name + " to be sent on " + (tickle.scheduledOn + TimeUnit.DAYS.toMillis(tickle.minimumInterval)).toDateString()

        repository.update(tickle)
        repository.insert(History(tickle.id, status = History.Status.ENQUEUED))

        val periodicWorkRequest = MessageWorker.getPeriodicWorkRequest(minimumInterval, tickle, sendImmediate)
        // The work name is the tickle id, so rescheduling replaces that tickle's earlier periodic
        // work. cancelScheduledWork finds the work by the same name.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                tickle.id.toString(),
                ExistingPeriodicWorkPolicy.REPLACE,
                periodicWorkRequest)
    }

    fun pickContact(requestCode: Int = TickleActivity.ContactRequests.PICK.requestCode) {
        // The lambda runs on whichever PickContact receives the event. The request code lets that
        // receiver tell this result apart.
        contactEvent.sendEvent {
            it.startActivityForResult(Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), requestCode)
        }
    }

    /**
     * The listener is always called: with null when the intent has no data URI, when the query
     * finds no row, or when an exception is caught.
     */
    fun getContactLookupKey(intent: Intent, listener: OnTickleDetails) {
        var lookupKey: String? = null

        try {
            val uri = intent.data

            uri?.let { uri ->
                val lookupKeyCursor: Cursor? = context.contentResolver
                        .query(uri, arrayOf(ContactsContract.Contacts.LOOKUP_KEY), null, null, null)
                // Only the first row's key is used; the cursor is closed once it is read.
                lookupKeyCursor?.use { cursor ->
                    if (cursor.moveToNext()) {
                        lookupKey = cursor.getString(0)
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to find the contact's LOOKUP_KEY", e)
        }

        listener.onContactLookupKeyIdentified(lookupKey)
    }

    fun getContactCursorByLookupKey(lookupKey: String, listener: OnTickleDetails) {
        // The cursor, which may be null, is passed on open; nothing here closes it.
        listener.onContactCursorReady(context.contentResolver.query(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey), null, null, null, null))
    }

    fun getContactName(cursor: Cursor, listener: OnTickleDetails) {
        // moveToFirst leaves the cursor on its first row. getContactPhoneNumber relies on that
        // when it reads _ID from the same cursor.
        val name = if (cursor.moveToFirst())
            cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME))
        else
            null

        listener.onContactNameIdentified(name, cursor)
    }

    fun getContactPhoneNumber(name: String, contactCursor: Cursor, listener: OnTickleDetails) {
        // The cursor must already be on a row, as getContactName leaves it.
        val id = contactCursor.getLong(contactCursor.getColumnIndex(ContactsContract.Contacts._ID)).toString()
        val phonesCursor = context.contentResolver.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                null,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                arrayOf(id),
                null)

        phonesCursor?.apply {
            val phoneNumberColumn = getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA1)
            val bundle = Bundle()
            bundle.putInt("count", count)
            firebaseAnalytics.logEvent("contact_phone_entries", bundle)

            // With exactly one phone row, the contact is built directly. With more than one, the
            // listener chooses. With none, the listener is told there are no numbers.
            if (count == 1 && moveToFirst()) {
                listener.onContactCreated(Tickle.Builder().contact(Contact(name,
                        getString(phoneNumberColumn)
                )))
            } else if (count > 1) {
                // This cursor is closed as soon as this block finishes, so the listener must read
                // it before returning.
                listener.onMultiplePhoneNumbersFound(name, phoneNumberColumn, this)
            } else {
                listener.onNoPhoneNumbersFound(name)
            }
        }

        phonesCursor?.close()
    }

    fun deleteTickle(tickle: Tickle) {
        cancelScheduledWork(tickle)
        repository.delete(tickle)

        Log.v(TAG, "Tickle Deleted")

        firebaseAnalytics.logEvent("tickle_deleted", null)
    }

    private fun cancelScheduledWork(tickle: Tickle) {
        // Uses the same unique name that scheduleTickle enqueued under. If no work exists under
        // that name, nothing happens.
        WorkManager.getInstance(context).cancelUniqueWork(tickle.id.toString())
    }

    fun update(tickle: Tickle) {
        _messageForUser.value =
                "Tickle Updated"

        repository.update(tickle, true)
        firebaseAnalytics.logEvent("tickle_updated", null)
    }

    fun getTickle(tickleId: Long): Tickle {
        return repository.getTickle(tickleId)
    }

    interface PickContact {
        fun startActivityForResult(intent: Intent, requestCode: Int)
    }

    companion object {
        private const val TAG = "~#TickleListViewModel"
    }
}
