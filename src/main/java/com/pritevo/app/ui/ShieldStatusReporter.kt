package com.pritevo.app.ui

import android.content.Context

import com.pritevo.app.data.HouseholdSession
import com.pritevo.app.net.NareaApi

/**
 * Reports the shield status of this device for the household, authenticated with
 * the device token. Best-effort: any failure is swallowed.
 */
internal class ShieldStatusReporter(
    private val householdId: String,
    private val nowGranted: Boolean,
    private val channels: List<String>,
    private val context: Context,
) {
    /** Report [nowGranted] and the [channels], best-effort. */
    suspend fun report() {
        try {
            // A fresh client is built on every call and authenticated with the device token from
            // HouseholdSession, not a user session.
            val api = NareaApi().also { it.deviceToken = HouseholdSession.deviceToken(context) }
            api.reportShieldStatus(
                householdId,
                nowGranted,
                channels,
            )
        } catch (e: Throwable) {
            // best-effort: a failed report is ignored
        }
    }
}
