package com.pritevo.app.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.pritevo.app.shield.watch.Protection
import com.pritevo.app.shield.watch.ProtectionWatch

/**
 * Runs one [ProtectionWatch.check] tagged "settings", then stores the currently
 * fallen protections in the settings screen's state.
 */
internal class ProtectionRefresher(
    private val context: Context,
    private val fallenDelegate: MutableState<Set<Protection>>,
) {
    /** Re-check every protection, then update the fallen set. */
    suspend fun refresh() {
        ProtectionWatch.check(context, "settings")
        // Runs after check has completed, so the stored set is read only once this settings pass
        // is done.
        fallenDelegate.value = ProtectionWatch.fallenNow(context)
    }
}
