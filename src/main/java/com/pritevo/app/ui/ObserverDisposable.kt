package com.pritevo.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * The settings screen's `onDispose` body: detaches the lifecycle observer it
 * registered from the lifecycle owner.
 */
class ObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        // Removes the observer on dispose, so it stops receiving events once the screen leaves
        // composition.
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
