/*
 * Detaches the given lifecycle observer from its owner's lifecycle when the Compose
 * DisposableEffect that returned this result is disposed, so it stops receiving events.
 */
package com.pritevo.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class ConsentObserverDisposable(
    private val consentLifecycle: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        consentLifecycle.lifecycle.removeObserver(observer)
    }
}
