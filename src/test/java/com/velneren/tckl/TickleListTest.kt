/*
 * Robolectric tests of the main list screen. Each test stores tickles, launches the app's launcher
 * activity, and drives the RecyclerView rows, dialogs, swipe callback and toolbar menu. It then
 * checks the repository, history rows, WorkManager state and the view model's user message.
 * Because results appear asynchronously, the checks poll with waitFor or advance the main looper
 * with idleFor rather than asserting straight after an action. The private helpers launch the
 * screen, read row names once a given count is laid out, confirm the latest dialog, and enqueue a
 * tickle's periodic work.
 */
package com.velneren.tckl

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.content.DialogInterface
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.model.WorkSpec
import com.velneren.tckl.data.Contact
import com.velneren.tckl.data.History
import com.velneren.tckl.data.Tickle
import com.velneren.tckl.services.MessageWorker
import com.velneren.tckl.ui.AboutTickleActivity
import com.velneren.tckl.ui.TickleListActivity
import java.time.Duration
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

class TickleListTest : AppTest() {

    /**
     * Launching through the package's launch intent, rather than naming TickleListActivity, also
     * checks that the manifest's launcher entry resolves to that class. The final cast fails if it
     * does not.
     */
    private fun launch(): TickleListActivity {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        return Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch).setup().get() as TickleListActivity
    }

    /**
     * Checks read laid-out children, so only the rows currently on screen count.
     */
    private val TickleListActivity.list get() = findViewById<RecyclerView>(R.id.tickle_recycler_view)

    private fun TickleListActivity.names(count: Int): List<String> {
        // Waits until exactly count rows are laid out, so a list that is still loading or still
        // removing a row is not read early. names(0) waits for an empty list.
        waitFor { list.childCount == count }
        return (0 until count).map { list.getChildAt(it).findViewById<TextView>(R.id.tv_contact_name).text.toString() }
    }

    /**
     * Confirms whichever dialog was shown last, then calls idle() before returning.
     */
    private fun clickOk() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    /**
     * The unique work name is the tickle id as text. REPLACE swaps out any request already under
     * that name, and result.get() blocks until WorkManager has recorded the new one. The pause and
     * delete tests expect the app to cancel the work under this name.
     */
    private fun enqueue(tickle: Tickle) = WorkManager.getInstance(app).enqueueUniquePeriodicWork(tickle.id.toString(),
        ExistingPeriodicWorkPolicy.REPLACE, MessageWorker.getPeriodicWorkRequest(7, tickle, false)).result.get()

    @Test
    fun launcherShowsStoredTickles() {
        // Inserts a full Tickle through the repository, so the row's frequency shows the enum name
        // WEEKLY.
        repository.insert(Tickle(contact = Contact("Ann", "555"), message = "Hi", repeat = Tickle.Period.WEEKLY, wobble = false))
        val activity = launch()
        assertEquals(listOf("Ann"), activity.names(1))
        val row = activity.list.getChildAt(0)
        assertEquals("WEEKLY", row.findViewById<TextView>(R.id.tv_frequency).text)
        assertEquals("Hi", row.findViewById<TextView>(R.id.tv_tickle_message).text)
        assertEquals(app.getString(R.string.next_tickle_date_not_scheduled), row.findViewById<TextView>(R.id.tv_next_tickle_date).text)
        // A tickle stored after launch must appear without relaunching, so the list has to follow
        // changes to the store.
        store("Bob")
        assertEquals(listOf("Ann", "Bob"), activity.names(2))
    }

    @Test
    fun playButtonSchedulesTickle() {
        val stored = store("Ann")
        val activity = launch()
        activity.names(1)
        activity.list.getChildAt(0).findViewById<View>(R.id.btn_play_pause).performClick()
        idle()
        // Ticking send-now before OK; the resulting work spec is expected to have a 10,000 ms
        // initial delay.
        ShadowDialog.getLatestDialog().findViewById<CheckBox>(R.id.cb_send_message_now).isChecked = true
        clickOk()

        waitFor { work(stored).isNotEmpty() }
        val tickle = repository.getTickle(stored.id)
        assertTrue(tickle.scheduled)
        assertEquals(7, tickle.minimumInterval)
        // The date in the message is scheduledOn plus seven days, matching the minimumInterval of
        // 7 asserted above.
        assertEquals("Scheduled Tickle for Ann to be sent on " + (tickle.scheduledOn + TimeUnit.DAYS.toMillis(7)).toDateString(),
            activity.viewModel.messageForUser.value)
        assertEquals(History.Status.ENQUEUED, history(tickle).first().status)
        val id = work(tickle).single().id.toString()
        // The work-spec DAO is queried on its own single-thread executor because Room rejects
        // database queries on the main thread, which is the thread Robolectric tests run on.
        val spec = Executors.newSingleThreadExecutor().submit<WorkSpec> { WorkManagerImpl.getInstance(app).workDatabase.workSpecDao().getWorkSpec(id) }.get()
        // Expects an initial delay of 10,000 ms and a period of 7 days, which is 604,800,000 ms.
        assertEquals(listOf(10_000L, TimeUnit.DAYS.toMillis(7)), listOf(spec.initialDelay, spec.intervalDuration))
    }

    @Test
    fun schedulingIsRefusedPastFiftyActiveTickles() {
        // Fifty tickles that are already scheduled fill the limit. The fifty-first, Ann, must be
        // refused with no state change and no work enqueued.
        repeat(50) { store("T$it", scheduled = true) }
        val stored = store("Ann")
        val activity = launch()
        // The message is read straight after this direct call, so it is expected to be set
        // synchronously.
        activity.viewModel.scheduleTickle(stored)
        assertEquals("ERROR: Only 50 Tickles may be scheduled.", activity.viewModel.messageForUser.value)
        assertFalse(repository.getTickle(stored.id).scheduled)
        assertEquals(emptyList<WorkInfo>(), work(stored))
    }

    @Test
    fun pauseButtonPausesTickle() {
        val stored = store("Ann", scheduled = true, scheduledOn = System.currentTimeMillis())
        // Real enqueued work is needed so the pause can be seen to cancel it.
        enqueue(stored)
        val activity = launch()
        activity.names(1)
        activity.list.getChildAt(0).findViewById<View>(R.id.btn_play_pause).performClick()

        waitFor { !repository.getTickle(stored.id).scheduled }
        assertEquals(WorkInfo.State.CANCELLED, work(stored).single().state)
        assertEquals("Paused Tickle for Ann", activity.viewModel.messageForUser.value)
        history(stored).single().let { assertEquals(listOf("PAUSED", "Paused by User"), listOf(it.status.name, it.statusMessage)) }
    }

    @Test
    fun longPressDeletesAfterConfirmationThatCanBeTurnedOff() {
        val ann = store("Ann", scheduled = true)
        store("Bob")
        enqueue(ann)
        val activity = launch()
        activity.names(2)
        // Long-pressing the first row (Ann) opens a confirm dialog. Unticking always-confirm
        // before OK turns that dialog off for later deletes.
        activity.list.getChildAt(0).performLongClick()
        ShadowDialog.getLatestDialog().findViewById<CheckBox>(R.id.cb_always_confirm_deletes).isChecked = false
        clickOk()
        assertEquals(listOf("Bob"), activity.names(1))
        assertEquals(WorkInfo.State.CANCELLED, work(ann).single().state)

        // reset() clears the latest dialog, so the null check below proves the second long press
        // deleted Bob without showing one.
        ShadowDialog.reset()
        activity.list.getChildAt(0).performLongClick()
        assertEquals(0, activity.names(0).size)
        assertEquals(null, ShadowDialog.getLatestDialog())
    }

    @Test
    fun swipeDeletesUnlessUndone() {
        store("Ann")
        store("Bob")
        val activity = launch()
        activity.names(2)
        // The first item decoration is expected to be the list's ItemTouchHelper. Its callback is
        // private, so it is read by reflection and onSwiped is called directly instead of faking a
        // swipe gesture.
        val touchHelper = activity.list.getItemDecorationAt(0) as ItemTouchHelper
        val callback = ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }.get(touchHelper) as ItemTouchHelper.Callback
        // The snackbar may first wait for an earlier one, even another test's, to animate out, so
        // each swipe waits until it shows.
        fun swipe() {
            callback.onSwiped(activity.list.findViewHolderForAdapterPosition(0)!!, ItemTouchHelper.LEFT)
            waitFor {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                activity.findViewById<View>(com.google.android.material.R.id.snackbar_action) != null
            }
            // Another half second lets the snackbar's show animation finish before the caller
            // touches it.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        }
        swipe()
        // Pressing undo and then advancing the looper 5 s gives any pending delete time to run, so
        // the checks show that undo kept Ann.
        activity.findViewById<View>(com.google.android.material.R.id.snackbar_action).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals(listOf("Ann", "Bob"), activity.names(2))
        assertEquals(2, tickles().size)

        // Swiping the snackbar away keeps the tickle and shows its row again.
        swipe()
        // The snackbar view is two levels above its text view. The drag starts 5 px inside its
        // left edge at half its height and moves right by its full width.
        val bar = activity.findViewById<View>(com.google.android.material.R.id.snackbar_text).parent.parent as View
        drag(activity.findViewById(R.id.coordinator_layout), bar.left + 5f, bar.top + bar.height / 2f, bar.width.toFloat())
        assertEquals(null, activity.findViewById<View>(com.google.android.material.R.id.snackbar_text))
        assertEquals(listOf("Ann", "Bob"), activity.names(2))
        assertEquals(2, tickles().size)

        // A row with no position, as during a data update, is not swiped.
        callback.onSwiped(activity.list.adapter!!.createViewHolder(activity.list, 0), ItemTouchHelper.LEFT)
        assertEquals(null, activity.findViewById<View>(com.google.android.material.R.id.snackbar_text))

        // This time nothing is undone: after 5 s of looper time the delete goes through and only
        // Bob remains.
        swipe()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        waitFor { tickles().map { it.contact.name } == listOf("Bob") }
    }

    /** A finger dragged across the view from (x, y), a distance dx to the right. */
    private fun drag(view: View, x: Float, y: Float, dx: Float) {
        // Every event in the gesture shares this down time, while each one carries its own event
        // time.
        val down = SystemClock.uptimeMillis()
        fun touch(action: Int, at: Float) = view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, at, y, 0))
        touch(MotionEvent.ACTION_DOWN, x)
        // Ten steps of dx/10, each 10 ms apart, make a gradual move; for example, a 400 px-wide
        // bar advances 40 px per step.
        for (step in 1..10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            touch(MotionEvent.ACTION_MOVE, x + dx * step / 10)
        }
        touch(MotionEvent.ACTION_UP, x + dx)
        // One second lets any dismiss animation finish before the caller checks that the snackbar
        // is gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    @Test
    fun dialogIsNotShownForAFinishingScreen() {
        store("Ann")
        val activity = launch()
        activity.names(1)
        // Once finish() has been called, a long press must neither show a dialog nor delete
        // anything.
        activity.finish()
        activity.list.getChildAt(0).performLongClick()
        assertEquals(null, ShadowDialog.getLatestDialog())
        assertEquals(1, tickles().size)
    }

    @Test
    fun menuTogglesSortAndNotifications() {
        // scheduledOn values of 1, 2 and 3 make the default order Bob, Ann, then the unnamed
        // tickle, whose name shows as empty.
        store("Bob", scheduled = true, scheduledOn = 1)
        store("Ann", scheduled = true, scheduledOn = 2)
        store(null, scheduled = true, scheduledOn = 3)
        val activity = launch()
        assertEquals(listOf("Bob", "Ann", ""), activity.names(3))
        val menu = activity.findViewById<Toolbar>(R.id.toolbar).menu
        // Toggling sort saves sort_order=true, swaps the icon and reverses the order, so the
        // largest scheduledOn comes first.
        activity.onOptionsItemSelected(menu.findItem(R.id.action_sort))
        assertTrue(preferences.getBoolean("sort_order", false))
        assertEquals(android.R.drawable.ic_menu_sort_by_size, shadowOf(menu.findItem(R.id.action_sort).icon).createdFromResId)
        assertEquals(listOf("", "Ann", "Bob"), activity.names(3))

        val notify = menu.findItem(R.id.action_notify)
        // Notifications start on. The preference is read with a default of true, so one toggle
        // must write false and clear the check mark for the assertion to pass.
        assertTrue(notify.isChecked)
        activity.onOptionsItemSelected(notify)
        assertFalse(preferences.getBoolean("notify_me", true) || notify.isChecked)
        assertEquals(R.drawable.ic_stat_notifications_off, shadowOf(notify.icon).createdFromResId)

        activity.onOptionsItemSelected(menu.findItem(R.id.action_about))
        // The about item starts an activity. Its intent is taken from the shadow and built into
        // AboutTickleActivity to check the title bar and the loaded page.
        val about = Robolectric.buildActivity(AboutTickleActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        assertEquals(listOf("About Tickle", "1.0.015-alpha (1)"), listOf(about.supportActionBar!!.title, about.supportActionBar!!.subtitle))
        assertEquals("https://www.product-info.example", shadowOf(about.findViewById<android.webkit.WebView>(R.id.wv_about_tickle)).lastLoadedUrl)

        // No Play Store here: Play Core's review request is made and never answered.
        activity.onOptionsItemSelected(menu.findItem(R.id.action_review))
        // The request is seen only in the log, so the test polls PlayCore's entries for the one
        // that names this package.
        waitFor { ShadowLog.getLogsForTag("PlayCore").any { it.msg.endsWith("ReviewService : requestInAppReview (com.velneren.tckl)") } }
    }
}
