package com.velneren.tckl.ui

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import java.util.concurrent.atomic.AtomicBoolean

/**
 * A MutableLiveData that hands each value it is given to its observers once: a value already
 * delivered is not delivered again when an observer comes back, for example after a rotation.
 */
open class SingleLiveEvent<T> : MutableLiveData<T>() {
    private val pending = AtomicBoolean(false)

    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        // One flag serves all observers: after each set, only the first wrapped observer to run
        // receives the value.
        super.observe(owner, Observer { if (pending.compareAndSet(true, false)) observer.onChanged(it) })
    }

    override fun setValue(value: T?) {
        // Raised before super delivers, so the wrapped observers see it.
        pending.set(true)
        super.setValue(value)
    }
}
