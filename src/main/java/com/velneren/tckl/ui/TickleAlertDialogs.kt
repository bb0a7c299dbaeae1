/*
 * Builds the alert dialogs for creating, scheduling, rescheduling and deleting a tickle. Each one
 * is an extension on AppCompatActivity that inflates a layout, fills it from a Tickle or
 * Tickle.Builder and returns an AlertDialog that has not been shown yet. The number dialogs create
 * a Tickle.Builder holding a Contact and pass it to onContactCreated. The message dialog fills in
 * the message and passes the builder to onMessageEntered, and the period dialog fills in repeat,
 * wobble and minimum interval before calling onTickleDetailsIdentified. Most cancel buttons report
 * onTickleCreateOrUpdateCanceled, and safeShow makes a dialog non-cancelable and shows it only
 * when the activity behind it is not finishing.
 */
package com.velneren.tckl.ui

import android.app.Activity
import android.content.ContextWrapper
import android.database.Cursor
import android.provider.ContactsContract
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.view.get
import com.velneren.tckl.APPLICATION_PERMISSIONS
import com.velneren.tckl.BuildConfig
import com.velneren.tckl.R
import com.velneren.tckl.data.Contact
import com.velneren.tckl.data.PeriodTypeConverter
import com.velneren.tckl.data.Tickle
import com.velneren.tckl.data.Tickle.Period
import com.velneren.tckl.data.getMinimumIntervalInDays

/**
 * Asks the user to confirm rescheduling an existing tickle. OK hands the same tickle back through
 * onRescheduleTickle, and cancel closes the dialog and then reports the cancellation to the
 * listener.
 */
fun AppCompatActivity.getRescheduleTickleDialog(tickle: Tickle,
                                                listener: OnTickleDetails)
        : AlertDialog {

    val alertDialogBuilder = AlertDialog.Builder(this)

    val dialogView = this.loadDialogLayout(R.layout.dialog_reschedule_tickle)

    alertDialogBuilder.setView(dialogView)

    with(alertDialogBuilder) {

        setTitle(context.getString(R.string.dialog_title_reschedule_tickle))

        val tvRescheduleTickle = dialogView.findViewById<TextView>(R.id.tv_reschedule)
        // The format string receives the contact's name as its single argument.
        tvRescheduleTickle.text = String.format(context.getString(R.string.dialog_text_reschedule_tickle), tickle.contact.name)

        setPositiveButton(android.R.string.ok) { _, _ ->
            listener.onRescheduleTickle(tickle)
        }
        setNegativeButton(android.R.string.cancel) { dialog, _ ->
            dialog.cancel()
            listener.onTickleCreateOrUpdateCanceled()
        }
    }

    // Create the AlertDialog object and return it
    return alertDialogBuilder.create()
}

/**
 * Asks the user to confirm deleting a tickle, using a checkbox that starts from confirmDeletes. OK
 * passes the checkbox's current state to block, so the caller can store whether deletes should
 * still be confirmed. Cancel only dismisses the dialog, without notifying anyone.
 */
fun AppCompatActivity.getDeleteConfirmationDialog(tickle: Tickle,
                                                  confirmDeletes: Boolean,
                                                  block: (Boolean) -> Unit
): AlertDialog {

    val alertDialogBuilder = AlertDialog.Builder(this)

    val dialogView = this.loadDialogLayout(R.layout.dialog_confirm_delete)

    alertDialogBuilder.setView(dialogView)

    with(alertDialogBuilder) {

        setTitle(context.getString(R.string.dialog_title_delete_tickle))

        val tvDeleteConfirmation = dialogView.findViewById<TextView>(R.id.tv_delete_confirmation)

        tvDeleteConfirmation.text = String.format(context.getString(R.string.dialog_text_delete_confirmation), tickle.contact.name)

        val cbConfirmDeletes = dialogView.findViewById<CheckBox>(R.id.cb_always_confirm_deletes)

        cbConfirmDeletes.isChecked = confirmDeletes

        setPositiveButton(android.R.string.ok) { _, _ ->
            block(cbConfirmDeletes.isChecked)
        }

        // A null listener makes cancel a plain dismiss: block is not called.
        setNegativeButton(android.R.string.cancel, null)

    }

    return alertDialogBuilder.create()
}

/**
 * Passes a null listener, so cancelling this version notifies nobody.
 */
fun AppCompatActivity.getTickleSchedulerDialog(tickle: Tickle,
                                               block: (Boolean) -> Unit): AlertDialog = getTickleSchedulerDialog(tickle, block, null)

/**
 * OK passes block whether the "send message now" box is ticked. Cancel reports through the
 * listener only when one is given.
 */
fun AppCompatActivity.getTickleSchedulerDialog(tickle: Tickle,
                                               block: (Boolean) -> Unit,
                                               listener: OnTickleDetails?): AlertDialog {

    val alertDialogBuilder = AlertDialog.Builder(this)

    val dialogView = this.loadDialogLayout(R.layout.dialog_schedule_tickle)

    alertDialogBuilder.setView(dialogView)

    with(alertDialogBuilder) {

        setTitle(context.getString(R.string.dialog_title_schedule_tickle))

        val tvScheduleConfirmation = dialogView.findViewById<TextView>(R.id.tv_schedule_confirmation)
        tvScheduleConfirmation.text = String.format(context.getString(R.string.dialog_text_schedule_confirmation), tickle.contact.name)

        val cbSendNow = dialogView.findViewById<CheckBox>(R.id.cb_send_message_now)

        setPositiveButton(android.R.string.ok) { _, _ ->
            block(cbSendNow.isChecked)
        }

        setNegativeButton(android.R.string.cancel) { _, _ ->
            listener?.onTickleCreateOrUpdateCanceled()
        }

    }

    return alertDialogBuilder.create()
}

/**
 * Explains why permissions are needed. The permission request itself is made from the dismiss
 * listener, so it runs only after the explanation has closed.
 */
fun AppCompatActivity.getPermissionRationaleDialog() : AlertDialog {

    val alertDialogBuilder = AlertDialog.Builder(this)

    with(alertDialogBuilder) {
        setTitle(getString(R.string.title_permission_dialog))
        setMessage(getString(R.string.msg_permission_dialog))
        setPositiveButton(android.R.string.ok, null)
        // A dismiss listener fires however the dialog closes, including through OK, so the request
        // happens on every path.
        setOnDismissListener {
            ActivityCompat.
                    requestPermissions(this@getPermissionRationaleDialog,
                            APPLICATION_PERMISSIONS, TickleListActivity.APPLICATION_PERMISSIONS_REQUEST)
        }
    }

    return alertDialogBuilder.create()
}

/**
 * The cursor must hold phone rows with a TYPE column; numberColumnId is the column index of the
 * number itself.
 */
fun AppCompatActivity.getNumberSelectionDialog(numberCursor: Cursor,
                                               numberColumnId: Int,
                                               name: String,
                                               listener: OnTickleDetails): AlertDialog? {

    // An empty cursor gives null and no dialog, so callers must handle the null result.
    if (numberCursor.moveToFirst()) {
        val numbers: ArrayList<String> = arrayListOf()

        while (!numberCursor.isAfterLast) {

            // The TYPE column index is looked up again on every row, although it does not change
            // between rows.
            val typeColumnIndex = numberCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE)

            val type = numberCursor.getInt(typeColumnIndex)

            val typeLabel = ContactsContract.CommonDataKinds.Phone.getTypeLabel(resources, type, "")

            // Each entry has the form "label: number", for example "Mobile: 5551234". The click
            // handler below depends on this exact form.
            numbers.add("$typeLabel: ${numberCursor.getString(numberColumnId)}")

            numberCursor.moveToNext()
        }

        val alertDialogBuilder = AlertDialog.Builder(this)
        with(alertDialogBuilder) {
            setTitle("Which number for $name?")
            setItems(numbers.toTypedArray()) {_, selectedNumber ->
                val selection = numbers[selectedNumber]
                // In "Mobile: 5551234" the colon is at index 6, so the substring starts at index
                // 8, skipping the colon and the space, and gives "5551234".
                val colonIndex = selection.indexOf(":")
                listener.onContactCreated(
                        Tickle.Builder()
                                .contact(Contact(name,
                                        selection.substring(colonIndex + 2))))
            }
            // Not cancelable, so tapping outside the dialog or pressing back cannot close it
            // without a choice. The user must pick a number or press cancel, and cancel reports to
            // the listener.
            setCancelable(false)
            setNegativeButton(android.R.string.cancel) { dialog, _ ->
                dialog.cancel()
                listener.onTickleCreateOrUpdateCanceled()
            }
        }
        return alertDialogBuilder.create()

    }

    return null
}

/**
 * Lets the user type a phone number for the contact by hand. OK builds a new builder from whatever
 * text was entered, even if the field is empty.
 */
fun AppCompatActivity.getNumberEntryDialog(name: String,
                                           listener: OnTickleDetails): AlertDialog {

    val alertDialogBuilder = AlertDialog.Builder(this)

    val dialogView = this.loadDialogLayout(R.layout.dialog_number_entry)

    val inputEditText = dialogView.findViewById<EditText>(R.id.et_phone_number)

    with(alertDialogBuilder) {

        setTitle("Enter a Phone Number for $name")
        setView(dialogView)

        setPositiveButton(android.R.string.ok) { _, _ ->
            listener.onContactCreated(
                    Tickle.Builder()
                            .contact(Contact(name, inputEditText.text.toString())))
        }

        setNegativeButton(android.R.string.cancel) {dialog, _ ->
            dialog.cancel()
            listener.onTickleCreateOrUpdateCanceled()
        }
    }

    return alertDialogBuilder.create()
}

/**
 * Collects the tickle message into the given builder. Saved values are filled in only when
 * updating; a new tickle starts with an empty field and an unticked box.
 */
fun AppCompatActivity.getMessageEntryDialog(builder: Tickle.Builder,
                                            listener: OnTickleDetails): AlertDialog {

    val alertDialogBuilder = AlertDialog.Builder(this)

    val dialogView = this.loadDialogLayout(R.layout.dialog_tickle_message_entry)

    val etMessage = dialogView.findViewById<EditText>(R.id.et_message)
    if (builder.updating) {
        etMessage.setText(builder.message, TextView.BufferType.EDITABLE)
    }

    val cbPrompt = dialogView.findViewById<CheckBox>(R.id.cb_prompt_for_message)
    if (builder.updating) {
        cbPrompt.isChecked = builder.promptForMessage
    }

    // The prompt box is hidden, but its checked state is still written back on OK. When updating,
    // that state keeps the saved promptForMessage.
    cbPrompt.visibility = View.GONE

    with(alertDialogBuilder) {

        setTitle("Enter Tickle Message")

        setView(dialogView)

        setPositiveButton(android.R.string.ok) { _, _ ->
            builder.message =
                    if (etMessage.text.isNotBlank())
                        etMessage.text.toString()
                    else
                        "What's up?"
            builder.promptForMessage = cbPrompt.isChecked
            listener.onMessageEntered(builder)
        }

        setNegativeButton(android.R.string.cancel) { dialog, _ ->
            dialog.cancel()
            listener.onTickleCreateOrUpdateCanceled()
        }

    }

    // Create the AlertDialog object and return it
    return alertDialogBuilder.create()
}

/**
 * Sets the repeat period and wobble on the builder. Wobble cannot apply to a daily period, so
 * choosing daily unticks and disables the box, and choosing another period later puts back the
 * remembered state.
 */
fun AppCompatActivity.getPeriodSelectionDialog(builder: Tickle.Builder,
                                               listener: OnTickleDetails): AlertDialog {

    val alertDialogBuilder = AlertDialog.Builder(this)

    val dialogView = this.loadDialogLayout(R.layout.dialog_tickle_period_selection)

    val cbWobble = dialogView.findViewById<CheckBox>(R.id.checkbox_period_wobble)

    // Stays null until a saved value is loaded or the user touches the box or picks daily. While
    // it is null, choosing a non-daily period leaves the box unchanged.
    var wobbleState: Boolean? = null

    if (builder.updating) {
        cbWobble.isChecked = builder.wobble
        cbWobble.isEnabled = builder.repeat != Period.DAILY
        wobbleState = cbWobble.isChecked
    }
    cbWobble.setOnClickListener {
        wobbleState = cbWobble.isChecked
    }

    val rgPeriod = dialogView.findViewById<RadioGroup>(R.id.rg_period)
    // Picks the radio button by the Period ordinal, so the children of rg_period must be in the
    // same order as the Period constants.
    if (builder.updating) {
        when (builder.repeat) {
            Period.DAILY -> {
                val rbDaily = rgPeriod[Period.DAILY.ordinal] as RadioButton
                rbDaily.isChecked = true
            }
            Period.WEEKLY -> {
                val rbWeekly = rgPeriod[Period.WEEKLY.ordinal] as RadioButton
                rbWeekly.isChecked = true
            }
            Period.BIMONTHLY -> {
                val rbBiMonthly = rgPeriod[Period.BIMONTHLY.ordinal] as RadioButton
                rbBiMonthly.isChecked = true
            }
            Period.MONTHLY -> {
                val rbMonthly = rgPeriod[Period.MONTHLY.ordinal] as RadioButton
                rbMonthly.isChecked = true
            }
            Period.QUARTERLY -> {
                val rbQuarterly = rgPeriod[Period.QUARTERLY.ordinal] as RadioButton
                rbQuarterly.isChecked = true
            }
            Period.BIANNUALLY -> {
                val rbSemiAnnually = rgPeriod[Period.BIANNUALLY.ordinal] as RadioButton
                rbSemiAnnually.isChecked = true
            }
            Period.YEARLY -> {
                val rbYearly = rgPeriod[Period.YEARLY.ordinal] as RadioButton
                rbYearly.isChecked = true
            }
            Period.ANNIVERSARY -> {
                val rbAnniversary = rgPeriod[Period.ANNIVERSARY.ordinal] as RadioButton
                rbAnniversary.isChecked = true
            }
        }
    }
    // Example for a new tickle, with the box unticked: choosing daily stores false, unticks the
    // box and disables it. Choosing monthly afterwards restores false and enables the box again.
    rgPeriod.setOnCheckedChangeListener { _, checkedId ->
        when (checkedId) {
            R.id.rb_daily -> {
                wobbleState = cbWobble.isChecked
                cbWobble.isChecked = false
                cbWobble.isEnabled = false
            }
            else -> {
                if (wobbleState != null) {
                    cbWobble.isChecked = wobbleState!!
                    cbWobble.isEnabled = true
                }
            }
        }
    }

    val rbDaily = dialogView.findViewById<RadioButton>(R.id.rb_daily)
    // The daily option is made visible only in debug builds; in other builds it keeps the
    // visibility set in the layout.
    if (BuildConfig.DEBUG)  {
        rbDaily.visibility = View.VISIBLE
    }

    with(alertDialogBuilder) {

        setTitle("Choose Repeating Period")

        setView(dialogView)

        setPositiveButton(android.R.string.ok) { _, _ ->
            val converter = PeriodTypeConverter()
            // Expects one radio button to be checked. The period is read back from the button's
            // label, so the labels must be text that PeriodTypeConverter.toPeriod accepts.
            val checkedButton = dialogView.findViewById<RadioButton>(rgPeriod.checkedRadioButtonId)
            val selectedPeriod = converter.toPeriod(checkedButton.text.toString())
            builder.repeat(selectedPeriod)
                    .wobble(cbWobble.isChecked)
                    .minimumInterval(selectedPeriod.getMinimumIntervalInDays(cbWobble.isChecked))

            listener.onTickleDetailsIdentified(builder)
        }

        setNegativeButton(android.R.string.cancel) { dialog, _ ->
            dialog.cancel()
            listener.onTickleCreateOrUpdateCanceled()
        }
    }

    // Create the AlertDialog object and return it
    return alertDialogBuilder.create()
}

/**
 * Passes the content view as the parent only so the layout's root layout parameters are applied.
 * With attachToRoot false, the returned view is not added to it and can be given to a dialog.
 */
fun Activity.loadDialogLayout(id: Int): View {
    val root = findViewById<ViewGroup>(android.R.id.content)
    return LayoutInflater.from(this).inflate(id, root, false)
}

fun View.loadDialogLayout(id: Int): View {
    // View.findViewById searches only this view and the views inside it. If the content view is
    // not among them, the parent is null and the layout's root layout parameters are ignored.
    val root = findViewById<ViewGroup>(android.R.id.content)
    return LayoutInflater.from(context).inflate(id, root, false)
}

/**
 * The receiver activity is not used; safeShow finds the activity through the dialog's own context.
 */
fun Activity.safeShow(dialog: AlertDialog) = dialog.safeShow()

fun AlertDialog.safeShow() {
    // Turns off closing by back press or by tapping outside, so the dialog ends only through its
    // buttons.
    setCancelable(false)
    // The dialog's context wraps the activity in a theme, so the activity is its base context.
    val activity = generateSequence(context) { (it as? ContextWrapper)?.baseContext }.filterIsInstance<Activity>().firstOrNull()
    if (activity != null) {
        if (!activity.isFinishing) {
            show()
        } else {
            // Cancelling instead of showing keeps the dialog from being attached to a window that
            // is closing.
            cancel()
        }
    } else {
        // A dialog with no activity behind its context cannot be checked for finishing, so it is
        // shown directly.
        show()
    }
}
