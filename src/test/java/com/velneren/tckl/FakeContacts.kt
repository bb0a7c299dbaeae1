/*
 * Stands in for the contacts provider so the contact picker flow can run under Robolectric. It
 * answers each query by URI prefix with a fixed cursor. Tests change [phones] to control how many
 * numbers the picked contact has.
 */
package com.velneren.tckl

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.Contacts

/** Serves one contact, "Ann", with the phone numbers in [phones], as the contacts app would. */
class FakeContacts : ContentProvider() {
    companion object {
        /**
         * Shared by every test in the process, so a test that changes it sets it back afterwards.
         */
        var phones = listOf("555 1234")
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor =
        when {
            // Phone rows come back only when the selection arguments are exactly the single id 7,
            // the id the lookup below returns. Any other id gets an empty cursor.
            uri.toString().startsWith(Phone.CONTENT_URI.toString()) -> MatrixCursor(arrayOf(Phone.DATA1, Phone.TYPE))
                .apply { if (args?.toList() == listOf("7")) phones.forEach { addRow(arrayOf(it, Phone.TYPE_MOBILE)) } }
            // A lookup URI resolves to contact 7, named Ann. Every other URI gets one row with a
            // lookup key.
            uri.toString().startsWith(Contacts.CONTENT_LOOKUP_URI.toString()) ->
                MatrixCursor(arrayOf(Contacts._ID, Contacts.DISPLAY_NAME)).apply { addRow(arrayOf(7, "Ann")) }
            else -> MatrixCursor(arrayOf(Contacts.LOOKUP_KEY)).apply { addRow(arrayOf("ann-key")) }
        }

    /**
     * The provider is ready once it is created. Writes and type queries have no effect.
     */
    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}
