/*
 * Shows the user's tickles in a list and routes each list gesture and menu choice to the view
 * model, the preferences and analytics. Each time the view model's tickles LiveData emits, the
 * injected adapter gets the new list, a sort order read from preferences, and a listener that
 * opens history, deletes, schedules or pauses. Swipe deletion is deferred: the tickle is deleted
 * only when its snackbar times out or is replaced by another, so undo only redraws the row. The
 * floating button opens the contact flow only after the permission check passes, or later from the
 * permission result callback.
 */
package com.velneren.tckl.ui

import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velneren.tckl.R
import com.velneren.tckl.APPLICATION_PERMISSIONS
import com.velneren.tckl.checkApplicationPermissions
import com.velneren.tckl.shouldShowRequestPermissionRationale
import com.velneren.tckl.data.Tickle
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import com.google.android.play.core.review.ReviewManagerFactory
import org.koin.android.ext.android.inject

/**
 * Boolean preference where true means sort by name and false, the default wherever it is read
 * here, means sort by date. It is read on each list update and each menu preparation, and written
 * when the sort item is toggled.
 */
const val PREFS_KEY_SORT_ORDER = "sort_order"
/**
 * Boolean preference toggled from the notify menu item; it defaults to true when the menu is
 * prepared.
 */
const val PREFS_KEY_NOTIFY_ME = "notify_me"

/**
 * All list, swipe and button wiring happens in onCreate; the menu methods keep the sort and notify
 * preferences in step with the checked state of their items.
 */
class TickleListActivity : BaseEntryActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tickle_list)
        setSupportActionBar(findViewById(R.id.toolbar))

        // The observer resets the whole list and builds a new listener on every emission; the sort
        // order is read fresh from preferences each time, so a toggle saved from the menu also
        // holds for later emissions.
        viewModel.tickles.observe(this, Observer { tickles ->
            tickleAdapter.setTickles(
                tickles,
                if (preferences.getBoolean(PREFS_KEY_SORT_ORDER, false))
                    SortOrder.NAME else SortOrder.DATE,
                object : TickleListAdapter.OnInteractionListener {

                    override fun onItemClicked(tickle: Tickle) {
                        startActivity(Intent(this@TickleListActivity, TickleHistoryActivity::class.java).apply {
                            // The history screen receives only the tickle's id, under the key
                            // tickleId, not the tickle itself.
                            putExtra("tickleId", tickle.id)
                        })
                    }

                    // The delete_tickle event is logged as soon as the long press arrives, before
                    // any dialog appears. Returning true consumes the long press.
                    override fun onItemLongClicked(tickle: Tickle): Boolean {
                        firebaseAnalytics.logEvent("delete_tickle", Bundle().apply {
                            putString("origination", this@TickleListActivity.javaClass.simpleName)
                        })

                        // Confirmation defaults to on: with no saved value the dialog is shown and
                        // the deletion happens in its callback; once the saved flag is false, the
                        // tickle is deleted at once in the else branch.
                        if (preferences.getBoolean(
                                PREFERENCE_KEY_TICKLE_DELETE_CONFIRMATION,
                                true
                            )
                        ) {
                            getDeleteConfirmationDialog(
                                tickle,
                                preferences.getBoolean(
                                    PREFERENCE_KEY_TICKLE_DELETE_CONFIRMATION,
                                    true
                                ),
                                { alwaysConfirm ->
                                    viewModel.deleteTickle(tickle)
                                    // The flag saved is the "always confirm" box, so later
                                    // long-presses skip the dialog once it comes back unchecked.
                                    preferences.edit()
                                        .putBoolean(
                                            PREFERENCE_KEY_TICKLE_DELETE_CONFIRMATION,
                                            alwaysConfirm
                                        )
                                        .apply()
                                }).safeShow().also {

                                    firebaseAnalytics.logEvent("show_dialog", Bundle().apply {
                                        putString("dialog_name", "delete_confirmation")
                                    })

                                }
                        } else {
                            viewModel.deleteTickle(tickle)
                        }

                        return true

                    }

                    // An unscheduled tickle opens the scheduler dialog and is scheduled with the
                    // value the dialog passes back; a scheduled one is paused at once, with no
                    // dialog.
                    override fun onPlayPauseClicked(tickle: Tickle) {
                        if (!tickle.scheduled) {
                            getTickleSchedulerDialog(tickle) {
                                viewModel.scheduleTickle(tickle, it)
                            }.safeShow()
                        } else {
                            viewModel.pauseTickle(tickle)
                        }

                    }
                })
        })

        findViewById<FloatingActionButton>(R.id.fab).setOnClickListener {
            // The permission check returns true or null, never false, so ?.also runs pickContact
            // only when everything is already granted; otherwise the contact flow can start only
            // from onRequestPermissionsResult.
            verifyPermissionsAndRequestIfNecessary()?.also { pickContact() }
        }

        val recyclerView = findViewById<RecyclerView>(R.id.tickle_recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = tickleAdapter

        // A swipe hands the tickle and its adapter position to getTickleDeletedSnackbar; nothing
        // is deleted here, only once the snackbar's callback reports a timeout or a replacement.
        val itemTouchHelper = ItemTouchHelper(
            TickleSwipeSimpleCallback(
                tickleAdapter,
                object : TickleSwipeSimpleCallback.TickleSwipeListener {
                    override fun onTickleSwiped(tickle: Tickle, adapterPosition: Int) {
                        firebaseAnalytics.logEvent("swipe_to_delete", null)
                        getTickleDeletedSnackbar(
                            tickle, adapterPosition,
                            object : SnackbarInteractionListener {
                                override fun onDismissed(tickle: Tickle, position: Int) {
                                    viewModel.deleteTickle(tickle)
                                    // The delete and the adapter removal notice both use the
                                    // position stored at swipe time.
                                    tickleAdapter.notifyItemRemoved(position)
                                }
                            }
                        ).show()
                    }
                })
        )
        itemTouchHelper.attachToRecyclerView(findViewById<RecyclerView>(R.id.tickle_recycler_view))

        title = "TCKL"
    }

    /**
     * Asks the Play review API for a review; success and failure are only logged, and nothing in
     * the activity waits on the outcome.
     */
    private fun requestReview() {
        // Handle requesting review from Google Play
        val manager = ReviewManagerFactory.create(this)
        val request = manager.requestReviewFlow()
        // The first task yields the ReviewInfo needed to launch the flow, so launching is skipped
        // when that request fails.
        request.addOnCompleteListener {
            if (it.isSuccessful) {
                // We got the ReviewInfo object
                val reviewInfo = it.result
                val flow = manager.launchReviewFlow(this@TickleListActivity, reviewInfo)
                flow.addOnCompleteListener {
                    Log.v(TAG, "Review Complete")
                    // The flow has finished. The API does not indicate whether the user
                    // reviewed or not, or even whether the review dialog was shown. Thus, no
                    // matter the result, we continue our app flow.
                }
            } else {
                Log.e(TAG, "Review Error")
                // There was some problem, continue regardless of the result.
            }

        }
    }

    /**
     * Builds but does not show the snackbar for a swiped tickle; the caller shows it. The listener
     * is called only for the dismiss events picked in the callback below.
     */
    private fun getTickleDeletedSnackbar(
        tickle: Tickle,
        position: Int,
        snackbarInteractionListener: SnackbarInteractionListener
    ): Snackbar {
        return Snackbar.make(
            findViewById<CoordinatorLayout>(R.id.coordinator_layout),
            "Tickle for ${tickle.contact.name} deleted.", Snackbar.LENGTH_SHORT
        ).also { snackbar ->
            //TODO: Extract to string resource
            snackbar.setAction("UNDO") {
                // Undo redraws the row at the swiped position; the tickle was never deleted, so
                // the data and the item count are unchanged (an insert would count it twice).
                tickleAdapter.notifyItemChanged(position)
                findViewById<RecyclerView>(R.id.tickle_recycler_view).scrollToPosition(position)
                firebaseAnalytics.logEvent("undo_swipe_to_delete", null)
            }.also {
                snackbar.setActionTextColor(Color.YELLOW)
                snackbar.addCallback(object : Snackbar.Callback() {
                    override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                        Log.w(TAG, "onDismissed: $event")
                        // Example: swipe the row at position 3 and wait, and the timeout calls
                        // onDismissed(tickle, 3), which deletes it. Swipe a second row before
                        // then, and the first snackbar is dismissed as consecutive, so the first
                        // tickle is deleted as well.
                        when (event) {
                            // Other dismiss events, such as an action click or a manual dismiss,
                            // leave the tickle in place, which is what lets undo work; a swipe
                            // keeps it too and redraws its row, as undo does.
                            Snackbar.Callback.DISMISS_EVENT_TIMEOUT, Snackbar.Callback.DISMISS_EVENT_CONSECUTIVE
                            -> snackbarInteractionListener.onDismissed(tickle, position)
                            Snackbar.Callback.DISMISS_EVENT_SWIPE -> tickleAdapter.notifyItemChanged(position)
                        }
                    }
                })
            }
        }
    }


    /**
     * Returns true when all APPLICATION_PERMISSIONS are granted. Otherwise it returns null after
     * either showing the rationale dialog or starting the system request under
     * APPLICATION_PERMISSIONS_REQUEST.
     */
    private fun verifyPermissionsAndRequestIfNecessary(): Boolean? {

        if (checkApplicationPermissions(this, *APPLICATION_PERMISSIONS) != PackageManager.PERMISSION_GRANTED) {
            if (shouldShowRequestPermissionRationale(this, *APPLICATION_PERMISSIONS)) {
                getPermissionRationaleDialog().safeShow()
            } else {
                ActivityCompat.requestPermissions(
                    this,
                    APPLICATION_PERMISSIONS,
                    APPLICATION_PERMISSIONS_REQUEST
                )
            }
        } else {
            return true
        }

        return null
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Only this activity's request code with a non-empty result is handled; an empty results
        // array is ignored.
        if (requestCode == APPLICATION_PERMISSIONS_REQUEST && grantResults.isNotEmpty()) {
            // The first result gates the check, and the full set is checked again before the
            // contact flow opens, so one granted permission out of several is not enough.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                if (checkApplicationPermissions(this, *APPLICATION_PERMISSIONS)
                    == PackageManager.PERMISSION_GRANTED
                ) pickContact()
        }
    }

    private fun pickContact() {
        firebaseAnalytics.logEvent("pick_contact", null)
        startActivity(Intent(this, TickleActivity::class.java))
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Syncs both checkable items with the saved preferences each time the menu is prepared;
     * setMenuSort also re-sorts the adapter to match.
     */
    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {

        menu?.let {

            menu.findItem(R.id.action_sort).let { sortOrderMenuItem ->
                sortOrderMenuItem.isChecked = preferences.getBoolean(
                    PREFS_KEY_SORT_ORDER,
                    false
                )
                setMenuSort(sortOrderMenuItem)
            }

            menu.findItem(R.id.action_notify).let { notifyMeMenuItem ->
                notifyMeMenuItem.isChecked = preferences.getBoolean(PREFS_KEY_NOTIFY_ME, true)
            }
        }

        return super.onPrepareOptionsMenu(menu)
    }


    /**
     * Returns true for handled items; unrecognised ids fall through to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Example: an unchecked item (date order) becomes checked, the adapter is sorted by
            // NAME, true is saved, and list_sorted is logged with alphabetical.
            R.id.action_sort -> {
                item.isChecked = !item.isChecked
                setMenuSort(item)

                preferences.edit().putBoolean(PREFS_KEY_SORT_ORDER, item.isChecked).apply()
                firebaseAnalytics.logEvent("list_sorted", Bundle().apply {
                    putString(
                        "sort_order",
                        if (item.isChecked) "alphabetical" else "chronological"
                    )
                })
            }
            R.id.action_notify -> {
                // The negation of the current state is saved before the item is flipped, so the
                // stored value equals the new checked state. The icon and the logged enabled flag
                // then follow that state.
                preferences.edit().putBoolean(PREFS_KEY_NOTIFY_ME, !item.isChecked).apply()

                item.isChecked = !item.isChecked

                item.icon = if (item.isChecked)
                    ContextCompat.getDrawable(this, R.drawable.ic_stat_notifications)
                else
                    ContextCompat.getDrawable(this, R.drawable.ic_stat_notifications_off)

                firebaseAnalytics.logEvent("notifications_toggled", Bundle().apply {
                    putBoolean("enabled", item.isChecked)
                })
            }
            R.id.action_about -> startActivity(Intent(this, AboutTickleActivity::class.java))
            R.id.action_review -> requestReview()
            else -> return super.onOptionsItemSelected(item)
        }

        return true
    }


    private val tickleAdapter: TickleListAdapter by inject()


    /**
     * Checked means NAME order with the sort-by-size icon, and unchecked means DATE with the
     * alphabetical icon. The icon and the adapter order are always set together.
     */
    private fun setMenuSort(item: MenuItem) {
        if (item.isChecked) {
            item.icon = ContextCompat.getDrawable(this, android.R.drawable.ic_menu_sort_by_size)
            tickleAdapter.sortTickles(SortOrder.NAME)
        } else {
            item.icon = ContextCompat.getDrawable(
                this,
                android.R.drawable.ic_menu_sort_alphabetically
            )
            tickleAdapter.sortTickles(SortOrder.DATE)
        }

    }

    /**
     * Passed to the adapter both when a new list arrives and when the user toggles sorting.
     */
    enum class SortOrder {
        NAME, DATE
    }

    companion object {
        private const val TAG = "~#TickleListActivity"
        /**
         * Preference key for whether long-press deletion asks first; a missing value counts as
         * true.
         */
        const val PREFERENCE_KEY_TICKLE_DELETE_CONFIRMATION = "tickle_delete_confirmation"
        /**
         * Request code sent with the permission request and matched in onRequestPermissionsResult.
         */
        const val APPLICATION_PERMISSIONS_REQUEST = 906
    }

}
