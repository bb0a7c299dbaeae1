/*
 * Gives every activity that extends it injected analytics, shared preferences and a
 * TickleViewModel, and shows each message the view model posts as a long snackbar.
 */
package com.velneren.tckl.ui

import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * All shared logic between activities goes in here.
 */
open class BaseActivity : AppCompatActivity() {
    internal val firebaseAnalytics: FirebaseAnalytics by inject()
    /**
     * Koin's viewModel delegate scopes this to the activity, so it survives configuration changes.
     */
    internal val viewModel: TickleViewModel by viewModel()
    internal val preferences: SharedPreferences by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // With this activity as owner, messages are delivered only while it is at least started.
        viewModel.messageForUser.observe(this,
            Observer {
                Snackbar.make(
                    findViewById<View>(android.R.id.content),
                    it,
                    Snackbar.LENGTH_LONG
                ).setAction("Action", null).show()
            })
    }
}
