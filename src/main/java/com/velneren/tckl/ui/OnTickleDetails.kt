/*
 * Callbacks that move a tickle's creation or edit from a picked contact's lookup key to its
 * cursor, name and phone number, then through message and period entry, ending in cancellation or
 * rescheduling.
 */
package com.velneren.tckl.ui

import android.database.Cursor
import com.velneren.tckl.data.Tickle

interface OnTickleDetails {
    fun onContactLookupKeyIdentified(lookupKey: String?)
    fun onContactCursorReady(contactCursor: Cursor?)
    fun onContactNameIdentified(name: String?, contactCursor: Cursor)
    fun onNoPhoneNumbersFound(name: String)
    fun onMultiplePhoneNumbersFound(name: String, numberColumnId: Int, cursor: Cursor)
    fun onContactCreated(builder: Tickle.Builder)
    fun onMessageEntered(builder: Tickle.Builder)
    fun onTickleDetailsIdentified(builder: Tickle.Builder)
    fun onTickleCreateOrUpdateCanceled()
    fun onRescheduleTickle(tickle: Tickle?)
}
