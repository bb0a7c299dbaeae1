/*
 * Logs analytics session events when the app comes to the foreground, but only if it has been in
 * the background for more than two minutes. An atomic flag pairs each start with a stop, so
 * repeated events of the same kind are ignored. On start, the code reads a stored deadline from
 * SharedPreferences on the IO dispatcher and logs two events if that deadline has passed. On stop,
 * it writes the current time plus two minutes as the new deadline.
 */
package com.velneren.tckl

import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.google.firebase.analytics.FirebaseAnalytics
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.koin.core.KoinComponent
import org.koin.core.inject

class AppLifecycleObserver : LifecycleObserver, KoinComponent {

  companion object {
    private const val KEY_PREFS_SESSION_TIMEOUT = "session_timeout"
    private const val TAG = "~#AppLifecycleObserver"
  }

  private val firebaseAnalytics by inject<FirebaseAnalytics>()
  private val preferences by inject<SharedPreferences>()

  /**
   * Starts false so that the first ON_START goes ahead, and flips on each start/stop pair.
   */
  private val inForeground = AtomicBoolean(false)

  @OnLifecycleEvent(Lifecycle.Event.ON_START)
  fun onApplicationForegrounded() {
    // getAndSet returns the previous value, so a second ON_START with no ON_STOP in between
    // returns early.
    if (inForeground.getAndSet(true)) {
      return
    }

    Log.i(TAG, "Application came into the foreground.")

    CoroutineScope(Dispatchers.IO).launch {
      val sessionTimeout = preferences.getLong(KEY_PREFS_SESSION_TIMEOUT, 0L)

      // With no stored value the default of 0 is in the past, so events are logged. If the app was
      // backgrounded at time t, the deadline is t+120000: reopening at t+60000 logs nothing, while
      // reopening at t+180000 logs both events.
      if (sessionTimeout < System.currentTimeMillis()) {
        // Log an app open event. A user is present within the application.
        firebaseAnalytics.logEvent("app_open", Bundle())

        // Log analytic event to notify of application user session.
        firebaseAnalytics.logEvent("app_launch", Bundle())
      }
    }
  }

  @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
  fun onApplicationBackgrounded() {
    // An ON_STOP with no matching start returns here and leaves the stored deadline unchanged.
    if (!inForeground.getAndSet(false)) {
      return
    }

    CoroutineScope(Dispatchers.IO).launch {
      preferences
        .edit()
        .putLong(
          KEY_PREFS_SESSION_TIMEOUT,
          System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(2L)
        )
        .apply()
    }

    Log.i(TAG, "Application went into the background.")
  }

}
