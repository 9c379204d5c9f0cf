package com.pritevo.app.ui

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

/** Zet keep-screen-on weer uit als het composable uit de boom gaat. */
class KeepScreenOnDisposable(
    private val view: View,
) : DisposableEffectResult {
    override fun dispose() {
        // Always sets false and does not restore any earlier value the view had.
        view.keepScreenOn = false
    }
}
