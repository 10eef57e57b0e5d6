package com.evdarex.attribution

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Observes app lifecycle transitions.
 */
internal object AppLifecycleObserver : DefaultLifecycleObserver {
    /**
     * Only onStop is overridden; the other callbacks keep their default no-op.
     */
    override fun onStop(owner: LifecycleOwner) {
        // No action is taken when the app goes to background
    }
}
