package com.pritevo.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** Verwijder de observer als het composable uit de boom gaat. */
class ParentObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        // Must be the observer instance added earlier; removing an instance that was never added
        // does nothing.
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
