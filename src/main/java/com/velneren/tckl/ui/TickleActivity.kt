/*
 * Runs the create-or-edit flow for a tickle as a chain of callbacks. The view model turns a picked
 * contact into a lookup key, then a cursor, a name and a phone number. Dialogs then collect the
 * message and the period, and each dialog passes the growing Tickle.Builder back to the next
 * callback here. Editing an existing tickle skips the contact steps by starting at the message
 * dialog with a builder marked as updating. The activity finishes on cancel, on a failed pick, or
 * once the tickle is saved or rescheduled.
 */
package com.velneren.tckl.ui

import android.content.Intent
import android.database.Cursor
import android.os.Bundle
import android.util.Log
import androidx.appcompat.widget.Toolbar
import com.velneren.tckl.R
import com.velneren.tckl.data.Tickle
import com.velneren.tckl.data.toBuilder

class TickleActivity : BaseEntryActivity(), OnTickleDetails, TickleViewModel.PickContact {

    companion object {
        const val TAG = "~TickleActivity"
    }

    /**
     * onActivityResult matches this request code to route the picker's result to the lookup-key
     * step.
     */
    enum class ContactRequests(val requestCode: Int) {
        PICK(52)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tickle)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        // Edit an existing tickle if one was passed in; otherwise start by picking a contact.
        intent.extras?.also {
            firebaseAnalytics.logEvent("edit_tickle", Bundle().apply {
                putString("origination", it.getString("origination"))
            })
            // A found tickle re-enters the flow at the message step, so the contact is not looked
            // up again.
            viewModel.getTickle(it["tickle"] as Long)?.let { tickle ->
                onContactCreated(tickle.toBuilder().updating(true))
            }
        } ?: run {
            // The event receiver is registered only for new tickles, and before pickContact is
            // called.
            viewModel.contactEvent.setEventReceiver(this, this)
            viewModel.pickContact()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result other than RESULT_OK, or an unknown request code, finishes the activity.
        // RESULT_OK with null data does nothing.
        when (resultCode) {
            RESULT_OK -> {
                when (requestCode) {
                    ContactRequests.PICK.requestCode -> {
                        data?.let { viewModel.getContactLookupKey(intent = it, listener = this) }
                    }
                    else -> finish()
                }
            }
            else -> finish()
        }
    }

    /**
     * A null key is only logged, and the activity stays open with no dialog.
     */
    override fun onContactLookupKeyIdentified(lookupKey: String?) {
        lookupKey?.let {
            viewModel.getContactCursorByLookupKey(
                lookupKey = lookupKey,
                listener = this
            )
        } ?: Log.e(TAG, "Failed to find contact's LOOKUP_KEY.")
    }

    override fun onContactCursorReady(contactCursor: Cursor?) {
        // The contact is read synchronously down to its phone numbers, so the cursor closes after.
        contactCursor?.use { viewModel.getContactName(cursor = contactCursor, listener = this) }
            ?: Log.e(TAG, "Contact cursor was null.")
    }

    /**
     * A null name ends the chain silently, so no number step runs.
     */
    override fun onContactNameIdentified(name: String?, contactCursor: Cursor) {
        name?.let {
            viewModel.getContactPhoneNumber(
                name = name,
                contactCursor = contactCursor,
                listener = this
            )
        }
    }

    /**
     * The selection dialog may come back null, in which case nothing is shown.
     */
    override fun onMultiplePhoneNumbersFound(name: String, numberColumnId: Int, cursor: Cursor) {
        getNumberSelectionDialog(
            numberCursor = cursor,
            numberColumnId = numberColumnId,
            name = name,
            listener = this
        )?.let { safeShow(it) }
    }

    override fun onNoPhoneNumbersFound(name: String) {
        safeShow(getNumberEntryDialog(name = name, listener = this))
    }

    override fun onContactCreated(builder: Tickle.Builder) {
        safeShow(getMessageEntryDialog(builder = builder, listener = this))
    }

    override fun onMessageEntered(builder: Tickle.Builder) {
        safeShow(getPeriodSelectionDialog(builder = builder, listener = this))
    }

    /**
     * New tickles are created and the activity finishes. Updates are saved first, and only tickles
     * that are already scheduled get the reschedule dialog before finishing.
     */
    override fun onTickleDetailsIdentified(builder: Tickle.Builder) {
        val tickle = builder.build()
        if (builder.updating) {
            viewModel.update(tickle)
            if (builder.scheduled) safeShow(
                getRescheduleTickleDialog(
                    tickle = tickle,
                    listener = this
                )
            )
            else finish()
        } else {
            viewModel.create(tickle)
            finish()
        }
    }

    override fun onTickleCreateOrUpdateCanceled() {
        finish()
    }

    /**
     * Once a schedule is chosen, the tickle is paused, then scheduled with the dialog's flag as
     * sendImmediate, and then the activity finishes.
     */
    override fun onRescheduleTickle(tickle: Tickle?) {
        tickle?.let { t ->
            safeShow(getTickleSchedulerDialog(
                tickle = t,
                block = { scheduled ->
                    viewModel.pauseTickle(tickle = t)
                    viewModel.scheduleTickle(tickle = t, sendImmediate = scheduled)
                    finish()
                },
                listener = this
            ))
        }
    }
}
