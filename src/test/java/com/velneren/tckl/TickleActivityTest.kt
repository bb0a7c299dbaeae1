/*
 * Drives TickleListActivity and TickleActivity through their dialogs the way a user would. The
 * path goes from the add button to the contact picker, answered with FakeContacts' contact 7, and
 * then through the phone, message, period and reschedule dialogs, each confirmed with its positive
 * button. Results are read back from the repository, history rows and WorkManager. Every app
 * permission is granted before each test and taken away only where a test needs that.
 */
package com.velneren.tckl

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.ContactsContract
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.work.WorkInfo
import com.velneren.tckl.data.History
import com.velneren.tckl.data.Tickle
import com.velneren.tckl.ui.TickleActivity
import com.velneren.tckl.ui.TickleListActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class TickleActivityTest : AppTest() {

    @Before
    fun contacts() {
        // Registers FakeContacts under the contacts authority, so lookups of the picked contact
        // reach it.
        Robolectric.setupContentProvider(FakeContacts::class.java, ContactsContract.AUTHORITY)
        shadowOf(app).grantPermissions(*APPLICATION_PERMISSIONS)
    }

    /**
     * Each step opens a new dialog, so the latest dialog is always the current step.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun click(button: Int = DialogInterface.BUTTON_POSITIVE) {
        dialog().getButton(button).performClick()
        // Idling runs the work the click posted, which brings up the next dialog.
        idle()
    }

    /** From the list's add button to the contact picker's answer. */
    private fun pickContact(): TickleActivity {
        // Clicking the add button starts TickleActivity, which at once asks for a contact with a
        // pick intent. The answer points at contact 7, the id FakeContacts knows.
        val list = Robolectric.buildActivity(TickleListActivity::class.java).setup().get()
        list.findViewById<View>(R.id.fab).performClick()
        val activity = Robolectric.buildActivity(TickleActivity::class.java, shadowOf(list).nextStartedActivity).setup().get()
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")))
        return activity
    }

    private fun storedTickle(): Tickle {
        // The tickle is stored off the main thread, so the test waits until the count turns
        // positive.
        waitFor { repository.getTickleCount() > 0 }
        return tickles().single()
    }

    @Test
    fun createsTickleForPickedContact() {
        val activity = pickContact()
        // The first dialog takes the message and the second the period. Confirming the second one
        // stores the tickle and finishes the activity.
        dialog().findViewById<EditText>(R.id.et_message)!!.setText("See you")
        click()
        dialog().findViewById<RadioButton>(R.id.rb_monthly)!!.performClick()
        click()

        val tickle = storedTickle()
        assertEquals(listOf("Ann", "555 1234", "See you", "MONTHLY"), listOf(tickle.contact.name, tickle.contact.phone, tickle.message, tickle.repeat.name))
        assertEquals(listOf(History.Status.CREATED), history(tickle).map { it.status })
        assertTrue(activity.isFinishing)
    }

    @Test
    fun addButtonAsksForMissingPermissions() {
        // With the permissions denied, the add button requests every app permission instead of
        // opening TickleActivity.
        shadowOf(app).denyPermissions(*APPLICATION_PERMISSIONS)
        val list = Robolectric.buildActivity(TickleListActivity::class.java).setup().get()
        list.findViewById<View>(R.id.fab).performClick()
        val request = shadowOf(list).lastRequestedPermission
        assertEquals(APPLICATION_PERMISSIONS.toList(), request.requestedPermissions.toList())
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(list).nextStartedActivity.action)

        shadowOf(app).grantPermissions(*APPLICATION_PERMISSIONS)
        // IntArray(3) holds only zeros, which is PERMISSION_GRANTED in each slot. After that the
        // list goes on to TickleActivity.
        list.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(3))
        assertEquals(TickleActivity::class.java.name, shadowOf(list).nextStartedActivity.component!!.className)

        shadowOf(app).denyPermissions(APPLICATION_PERMISSIONS.first())
        // With one permission missing and the rationale flag set, the add button first shows the
        // explanation dialog. Confirming it asks for every permission again.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(APPLICATION_PERMISSIONS.first(), true)
        list.findViewById<View>(R.id.fab).performClick()
        assertEquals(app.getString(R.string.msg_permission_dialog), dialog().findViewById<TextView>(android.R.id.message)!!.text)
        click()
        assertEquals(APPLICATION_PERMISSIONS.toList(), shadowOf(list).lastRequestedPermission.requestedPermissions.toList())
    }

    @Test
    fun phoneNumberChoiceAndEntry() {
        FakeContacts.phones = listOf("555 1", "555 2")
        pickContact()
        // With two numbers on the contact, the app asks which one to use. Position 1 picks the
        // second number, "555 2".
        dialog().listView.performItemClick(null, 1, 1)
        idle()
        // A blank message is accepted and stored as "What's up?".
        click() // blank message
        click()
        assertEquals(listOf("555 2", "What's up?"), storedTickle().let { listOf(it.contact.phone, it.message) })

        FakeContacts.phones = emptyList()
        pickContact()
        // When the contact has no number, the app asks for one to be typed. Confirming it moves on
        // to an empty message dialog.
        dialog().findViewById<EditText>(R.id.et_phone_number)!!.setText("555 3")
        click()
        assertTrue(dialog().findViewById<EditText>(R.id.et_message)!!.text.isEmpty())
        // Puts the shared default back, so later tests get one number again.
        FakeContacts.phones = listOf("555 1234")
    }

    @Test
    fun editUpdatesAndReschedules() {
        val stored = store("Ann", scheduled = true, scheduledOn = 1)
        // Passing a stored id under "tickle" opens that tickle for editing, with its message
        // already filled in.
        val activity = Robolectric.buildActivity(TickleActivity::class.java,
            Intent(app, TickleActivity::class.java).putExtra("tickle", stored.id).putExtra("origination", "test")).setup().get()
        dialog().findViewById<EditText>(R.id.et_message)!!.apply {
            assertEquals("Hi", text.toString())
            setText("Hello")
        }
        click()
        // The period dialog opens with the stored period, WEEKLY, selected.
        assertTrue(dialog().findViewById<RadioButton>(R.id.rb_weekly)!!.isChecked)
        dialog().findViewById<RadioButton>(R.id.rb_yearly)!!.performClick()
        click()
        // Once the period is confirmed, the view model reports the update and an UPDATED history
        // row is written. A reschedule dialog follows.
        assertEquals("Tickle Updated", activity.viewModel.messageForUser.value)
        waitFor { history(stored).any { it.status == History.Status.UPDATED } }

        click() // reschedule
        // Ticking send-now and confirming enqueues unique work named by the tickle id and finishes
        // the activity.
        dialog().findViewById<CheckBox>(R.id.cb_send_message_now)!!.isChecked = true
        click()
        val tickle = repository.getTickle(stored.id)
        waitFor { work(tickle).isNotEmpty() }
        assertEquals(listOf("Hello", "YEARLY", "true"), listOf(tickle.message, tickle.repeat.name, tickle.scheduled.toString()))
        assertEquals(WorkInfo.State.ENQUEUED, work(tickle).single().state)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun periodDialogKeepsWobbleOffForDaily() {
        val stored = store("Ann", repeat = Tickle.Period.DAILY)
        Robolectric.buildActivity(TickleActivity::class.java, Intent(app, TickleActivity::class.java).putExtra("tickle", stored.id)).setup()
        click()
        val wobble = dialog().findViewById<CheckBox>(R.id.checkbox_period_wobble)!!
        assertTrue(dialog().findViewById<RadioButton>(R.id.rb_daily)!!.run { isChecked && visibility == View.VISIBLE })
        // Wobble starts disabled for DAILY. It can be ticked once QUARTERLY is chosen, and it is
        // cleared and disabled again when DAILY comes back.
        assertFalse(wobble.isEnabled)
        dialog().findViewById<RadioButton>(R.id.rb_quarterly)!!.performClick()
        wobble.performClick()
        assertTrue(wobble.isChecked && wobble.isEnabled)
        dialog().findViewById<RadioButton>(R.id.rb_daily)!!.performClick()
        assertFalse(wobble.isChecked || wobble.isEnabled)
        dialog().findViewById<RadioButton>(R.id.rb_anniversary)!!.performClick()
        // Choosing ANNIVERSARY ticks wobble. ANNIVERSARY has no wobble range, so the minimum
        // interval saved for it is 365 either way.
        assertTrue(wobble.isChecked)
        click()
        waitFor { repository.getTickle(stored.id).repeat == Tickle.Period.ANNIVERSARY }
        assertEquals(365, repository.getTickle(stored.id).minimumInterval)
    }
}
