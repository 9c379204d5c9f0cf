/*
 * Clears the shared ChatVisibility flag when a Compose DisposableEffect is disposed.
 */
package com.pritevo.app.ui

import androidx.compose.runtime.DisposableEffectResult

class ChatVisibilityResetDisposable : DisposableEffectResult {
    override fun dispose() {
        ChatVisibility.isVisible = false
    }
}
