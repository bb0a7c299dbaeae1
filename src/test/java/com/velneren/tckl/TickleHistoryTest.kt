/*
 * Robolectric tests of the history screen for one tickle. Each test stores data through AppTest's
 * helpers and starts TickleHistoryActivity with an intent that carries the tickle id and the
 * pause-from-notification flag. It then polls with waitFor until the screen or the stored data
 * reaches the expected state, and only then asserts. The tests cover the header fields, the order
 * and colours of the history list, delete confirmation, pausing from a notification, and the
 * next-date display.
 */
package com.velneren.tckl

import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.velneren.tckl.data.History
import com.velneren.tckl.ui.TickleHistoryActivity
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class TickleHistoryTest : AppTest() {

    /**
     * setup() runs the activity through create, start and resume, so both extras must already be
     * on the intent. With the default pause the extra is still sent, as false.
     */
    private fun open(tickleId: Long, pause: Boolean = false) = Robolectric.buildActivity(TickleHistoryActivity::class.java,
        Intent(app, TickleHistoryActivity::class.java).putExtra("tickleId", tickleId).putExtra("pauseFromNotification", pause)).setup().get()

    private fun TickleHistoryActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun showsTickleAndItsHistoryNewestFirst() {
        val tickle = store("Ann")
        runBlocking {
            // The rows are inserted out of time order (1000, 3000, 2000). The later check that
            // SENT comes before ENQUEUED therefore shows the list is ordered by time, newest
            // first, not by insertion.
            dao.insert(History(tickle.id, 1000, History.Status.CREATED))
            dao.insert(History(tickle.id, 3000, History.Status.SENT, "ok"))
            dao.insert(History(tickle.id, 2000, History.Status.ENQUEUED))
        }
        val activity = open(tickle.id)
        val list = activity.findViewById<RecyclerView>(R.id.history_recycler_view)
        waitFor { list.childCount == 2 } // as many as the screen shows

        assertEquals(listOf("Ann", "555", "Hi", "Not Scheduled"),
            listOf(R.id.tv_contact_name, R.id.tv_frequency, R.id.tv_tickle_message, R.id.tv_next_tickle_date).map { activity.text(it) })
        assertEquals(android.R.drawable.ic_media_play, shadowOf(activity.findViewById<ImageView>(R.id.btn_play_pause).drawable).createdFromResId)
        assertEquals(listOf("SENT", "ENQUEUED"), (0..1).map { list.getChildAt(it).findViewById<TextView>(R.id.tv_status).text.toString() })
        assertEquals("ok", list.getChildAt(0).findViewById<TextView>(R.id.tv_status_message).text.toString())
        // The colours are compared as resolved colour ints: SENT is expected to be colorAccent5
        // and ENQUEUED colorAccent4.
        assertEquals(listOf(R.color.colorAccent5, R.color.colorAccent4).map { app.getColor(it) },
            (0..1).map { (list.getChildAt(it).background as ColorDrawable).color })

        // Deleting needs the confirm dialog's positive button. The store is checked only after the
        // activity is finishing.
        activity.findViewById<ImageView>(R.id.ib_del_tickle).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { activity.isFinishing }
        assertTrue(tickles().isEmpty())
    }

    @Test
    fun notificationPauseAppliesOnlyToScheduledTickle() {
        val scheduledOn = System.currentTimeMillis()
        val tickle = store("Ann", scheduled = true, scheduledOn = scheduledOn)
        val activity = open(tickle.id, pause = true)
        // The pause happens off the test's direct call path, so the repository is polled rather
        // than checked at once.
        waitFor { !repository.getTickle(tickle.id).scheduled }
        // The screen is expected to remove the extra from its intent once it has acted on it.
        assertFalse(activity.intent.hasExtra("pauseFromNotification"))
        waitFor { activity.text(R.id.tv_next_tickle_date) == "Not Scheduled" }
        assertEquals(listOf(History.Status.PAUSED), history(tickle).map { it.status })

        // A tickle that is not scheduled, opened with the same flag, must be left alone: no
        // history row, and still not scheduled.
        val paused = store("Bob")
        open(paused.id, pause = true)
        // There is no state change to wait for here, so a fixed 200 ms sleep followed by idle()
        // replaces polling before the checks that nothing happened.
        Thread.sleep(200)
        idle()
        assertTrue(history(paused).isEmpty())
        assertFalse(repository.getTickle(paused.id).scheduled)
    }

    @Test
    fun scheduledTickleShowsNextDateAndPauseIcon() {
        val tickle = store("Ann", scheduled = true, scheduledOn = 0)
        val activity = open(tickle.id)
        waitFor { activity.text(R.id.tv_contact_name) == "Ann" }
        // With scheduledOn = 0 the expected next date is TimeUnit.DAYS.toMillis(7) = 604,800,000
        // ms, rendered by toDateString.
        assertEquals(TimeUnit.DAYS.toMillis(7).toDateString(), activity.text(R.id.tv_next_tickle_date))
        assertEquals(android.R.drawable.ic_media_pause, shadowOf(activity.findViewById<ImageView>(R.id.btn_play_pause).drawable).createdFromResId)
    }
}
