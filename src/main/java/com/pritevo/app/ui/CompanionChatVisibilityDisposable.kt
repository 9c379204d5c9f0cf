/*
 * Clears the shared ChatVisibility flag and detaches the given lifecycle observer when a Compose
 * effect is disposed.
 */
package com.pritevo.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class CompanionChatVisibilityDisposable(
    private val chatVisibilityLifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        ChatVisibility.isVisible = false
        // Without this removal, the observer stays registered on the owner after the composable is
        // gone.
        chatVisibilityLifecycleOwner.lifecycle.removeObserver(observer)
    }
}
