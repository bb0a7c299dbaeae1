/*
 * Shows one tickle's details and its send history, identified by the "tickleId" long extra, and
 * lets the user edit, delete, schedule or pause it. Two LiveData observers from the shared
 * viewModel drive the screen: one re-binds the header views and button handlers on every tickle
 * change, the other pushes the history list into the injected adapter. Deleting goes through an
 * optional confirmation dialog whose answer is written back to preferences. A
 * "pauseFromNotification" extra pauses a scheduled tickle once, then is removed from the intent.
 */
package com.velneren.tckl.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.appcompat.widget.Toolbar
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velneren.tckl.R
import com.velneren.tckl.toDateString
import com.google.android.material.textview.MaterialTextView
import java.util.concurrent.TimeUnit
import org.koin.android.ext.android.inject

class TickleHistoryActivity : BaseEntryActivity() {

    private val historyAdapter: TickleHistoryAdapter by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_history_list)
        val toolbar = findViewById<Toolbar>(R.id.toolbarHistoryList)
        setSupportActionBar(toolbar)

        // This is null only when there is no intent; a missing extra yields -1L, which still goes
        // on to both queries.
        val tickleId = intent?.getLongExtra("tickleId", -1L)

        if (tickleId != null) {
            // Runs again on every change to the tickle, so each handler below captures the newest
            // tickle object and the views always show current state.
            viewModel.getLiveTickle(tickleId).observe(this, { tickle ->
                tickle?.let {
                    findViewById<MaterialTextView>(R.id.tv_contact_name).also {
                        it.text = tickle.contact.name
                    }

                    findViewById<ImageView>(R.id.ib_edit_tickle).apply {
                        visibility = View.VISIBLE
                        setOnClickListener {
                            val intent = Intent(this@TickleHistoryActivity, TickleActivity::class.java).apply {
                                putExtra("tickle", tickle.id)
                                putExtra("origination", TickleHistoryActivity::class.java.simpleName)
                            }

                            startActivity(intent)
                        }
                    }

                    findViewById<ImageView>(R.id.ib_del_tickle).apply {
                        visibility = View.VISIBLE
                        setOnClickListener {
                            firebaseAnalytics.logEvent("delete_tickle", bundleOf("origination" to TickleHistoryActivity::class.java.simpleName))

                            // Defaults to true, so a confirmation is shown until the user turns it
                            // off.
                            if (preferences.getBoolean(TickleListActivity.PREFERENCE_KEY_TICKLE_DELETE_CONFIRMATION, true)) {
                                getDeleteConfirmationDialog(
                                        tickle,
                                        preferences.getBoolean(TickleListActivity.PREFERENCE_KEY_TICKLE_DELETE_CONFIRMATION, true)) { showConfirmationDialog ->
                                    viewModel.deleteTickle(tickle)
                                    // The dialog's callback value becomes the stored preference,
                                    // so a false answer makes later deletes skip the dialog and go
                                    // through the else branch.
                                    preferences.edit().putBoolean(TickleListActivity.PREFERENCE_KEY_TICKLE_DELETE_CONFIRMATION, showConfirmationDialog).apply()
                                }.safeShow()
                                firebaseAnalytics.logEvent("show_dialog", bundleOf("dialog_name" to "delete_confirmation"))
                            } else {
                                viewModel.deleteTickle(tickle)
                            }
                        }
                    }

                    findViewById<MaterialTextView>(R.id.tv_frequency).text = tickle.contact.phone

                    findViewById<MaterialTextView>(R.id.tv_tickle_message).text = tickle.message

                    findViewById<ImageView>(R.id.btn_play_pause).apply {
                        setOnClickListener {
                            // An unscheduled tickle opens the scheduler dialog, whose boolean says
                            // whether to send immediately; a scheduled one is paused directly.
                            if (!tickle.scheduled) {
                                getTickleSchedulerDialog(tickle) { sendNow ->
                                    viewModel.scheduleTickle(tickle, sendNow)
                                }.safeShow()
                            } else {
                                viewModel.pauseTickle(tickle)
                            }
                        }

                        // The icon shows the action the button would trigger: pause while
                        // scheduled, play otherwise.
                        setImageResource(if (tickle.scheduled) {
                            android.R.drawable.ic_media_pause
                        } else {
                            android.R.drawable.ic_media_play
                        })
                    }

                    // Next date is the schedule time plus the minimum interval in days converted
                    // to milliseconds, e.g. an interval of 3 adds 259,200,000 ms to scheduledOn.
                    findViewById<MaterialTextView>(R.id.tv_next_tickle_date).text = if (tickle.scheduled) tickle.scheduledOn.plus(TimeUnit.DAYS.toMillis(tickle.minimumInterval)).toDateString() else "Not Scheduled"

                    intent?.also { intent ->
                        val pauseFromNotification = intent.getBooleanExtra("pauseFromNotification", false)

                        if (pauseFromNotification && tickle.scheduled) {
                            viewModel.pauseTickle(tickle)
                        }

                        // Removing the flag stops later emissions of this observer, such as after
                        // the user schedules again, from pausing the tickle a second time.
                        intent.removeExtra("pauseFromNotification")
                    }
                } ?: finish()
            })

            viewModel.getTickleHistory(tickleId).observe(this, { historyList ->
                historyAdapter.setHistory(historyList)
            })
        }

        // The adapter is attached even when no id was read, so the list just stays empty.
        findViewById<RecyclerView>(R.id.history_recycler_view).apply {
            layoutManager = LinearLayoutManager(this@TickleHistoryActivity)
            adapter = historyAdapter
        }

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        title = "Tickle History"
    }
}
