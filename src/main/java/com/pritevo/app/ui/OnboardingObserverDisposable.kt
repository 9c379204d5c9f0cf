package com.pritevo.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** Maakt de lifecycle-observer los wanneer het composable uit de boom gaat. */
class OnboardingObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        // Pass the same observer instance that was added, otherwise the removal has no effect.
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
