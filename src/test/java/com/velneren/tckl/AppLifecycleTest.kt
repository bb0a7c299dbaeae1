/*
 * Checks two jobs TcklApplication does for the whole process. The first is counting a new session
 * when the app comes back to the foreground, but only once the stored session_timeout deadline has
 * passed. The second is recording an uncaught exception and then passing it to the handler that
 * was in place before. Both tests see the app's behaviour through FirebaseAnalytics and
 * FirebaseCrashlytics log lines and the settings preferences.
 */
package com.velneren.tckl

import android.os.Looper
import android.os.StrictMode
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import com.velneren.tckl.ui.TickleListActivity
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

class AppLifecycleTest : AppTest() {

    @Test
    fun sessionIsCountedOnForegroundOnlyPastTheDeadline() {
        // Waits until the application has added its process lifecycle observer, because foreground
        // events that arrive before that point would not be counted.
        waitFor { (ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry).observerCount > 0 }
        fun opens() = analytics().count { it.startsWith("app_open") || it.startsWith("app_launch") }
        val controller = Robolectric.buildActivity(TickleListActivity::class.java).setup()
        fun background() {
            // Removing the deadline first means the wait below can only pass on a value written by
            // this stop, not on one left over from before.
            preferences.edit().remove("session_timeout").commit()
            controller.pause().stop()
            // ProcessLifecycleOwner sends its stop event after a delay, so the main looper's clock
            // is moved one second ahead to let that event fire.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            waitFor { preferences.getLong("session_timeout", 0) > System.currentTimeMillis() + 100_000 }
        }
        // The first start produces two matching analytics entries.
        waitFor { opens() == 2 }

        background()
        controller.restart().resume()
        // The sleep and idle give any logging done off the test thread time to arrive, so an
        // unchanged count shows no open was counted before the deadline.
        Thread.sleep(300)
        idle()
        assertEquals(2, opens())

        background()
        // Moving the deadline into the past makes the next foreground count as a new session,
        // which brings the count to four.
        preferences.edit().putLong("session_timeout", System.currentTimeMillis() - 1).commit()
        controller.restart().resume()
        waitFor { opens() == 4 }
    }

    @Test
    fun uncaughtExceptionIsRecordedThenHandedOn() {
        val handedOn = mutableListOf<Throwable>()
        // Swaps the saved previous handler by reflection, so the test can see what gets passed on
        // to it.
        TcklApplication::class.java.getDeclaredField("defaultUncaughtHandler").apply { isAccessible = true }
            .set(app, Thread.UncaughtExceptionHandler { _, e -> handedOn.add(e) })
        val error = RuntimeException("boom")
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), error)

        assertEquals(listOf(error), handedOn)
        assertTrue(ShadowLog.getLogsForTag("FirebaseCrashlytics").any { it.throwable === error })
        assertTrue(analytics().contains("caught_exception Bundle[{message=boom}]"))
        // After the handler has run, StrictMode's thread policy must still be stricter than LAX.
        assertNotEquals(StrictMode.ThreadPolicy.LAX.toString(), StrictMode.getThreadPolicy().toString())
    }
}
