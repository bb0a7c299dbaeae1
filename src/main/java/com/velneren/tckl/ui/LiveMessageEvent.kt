/*
 * Sends one-shot lambdas through SingleLiveEvent, which the observing owner runs against the
 * receiver it registered.
 */
package com.velneren.tckl.ui

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer

class LiveMessageEvent<T> : SingleLiveEvent<(T) -> Unit>() {
    fun setEventReceiver(owner: LifecycleOwner, receiver: T) {
        observe(owner, Observer { it?.invoke(receiver) })
    }

    fun sendEvent(event: (T) -> Unit) {
        value = event
    }
}
