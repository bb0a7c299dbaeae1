/*
 * Callback for a dismissed tickle and its list position.
 */
package com.velneren.tckl.ui

import com.velneren.tckl.data.Tickle

interface SnackbarInteractionListener {
    fun onDismissed(tickle: Tickle, position: Int)
}
