package com.pritevo.app.shield

import android.app.Notification
import android.os.Build
import android.telecom.Call
import android.telecom.CallScreeningService
import androidx.core.app.NotificationManagerCompat
import com.pritevo.app.R
import com.pritevo.app.companion.ContactsLookup
import com.pritevo.app.shield.rules.ShieldRulesStore

/**
 * Incoming-call Shield adapter.
 *
 * Wakes on an incoming call, resolves whether the number is in contacts, runs
 * the pure [CallShieldDecision], and stays silent for a known/saved contact.
 * For an unknown number it posts a soft, informational note to the in-app
 * talk channel ([ShieldChatEvents]); for a listed scam number it posts a
 * warning and shows a notification. The call is always allowed to ring.
 */
class CallShieldService : CallScreeningService() {

    override fun onScreenCall(callDetails: Call.Details) {
        // Incoming only: outgoing calls are not screened — always allow.
        val incoming = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            callDetails.callDirection == Call.Details.DIRECTION_INCOMING
        } else {
            true
        }
        if (!incoming) {
            // A default CallResponse sets no disallow, reject or silence flag, so the call rings
            // normally.
            respondToCall(callDetails, CallResponse.Builder().build())
            return
        }

        // The tel: URI's scheme-specific part is the number. The handle is null for a withheld
        // caller.
        val number = callDetails.handle?.schemeSpecificPart
        if (number == null) {
            // Private / unknown source (e.g. PRIVATE_NUMBER). Let it ring.
            respondToCall(callDetails, CallResponse.Builder().build())
            return
        }

        val known = ContactsLookup.hasContactWithNumber(this, number)
        val decision = CallShieldDecision.decide(number, known, ShieldRulesStore.current())

        // Always allow — the Shield never rejects calls; it only records and warns.
        respondToCall(callDetails, CallResponse.Builder().build())
        // The response is sent before tracking and chat posting, so the ringing doesn't wait on
        // them.
        SuspectCallTracker.onScreened(
            this, number, known,
            decision == CallShieldDecision.Decision.LISTED_SCAM,
        )

        when (decision) {
            CallShieldDecision.Decision.KNOWN -> {
                // Stay quiet — no chat entry, no UI.
            }
            CallShieldDecision.Decision.LISTED_SCAM -> {
                // Ship the warning on the in-app talk channel and also show
                // it as a notification so it's noticed outside the chat screen.
                val text = getString(R.string.shield_call_unknown_warning, number)
                // The chat entry is posted even if the notification below is suppressed.
                ShieldChatEvents.post(this, text)
                showScamNotification(text)
            }
            CallShieldDecision.Decision.UNKNOWN -> {
                // Soft informational note into the in-app chat.
                val text = getString(R.string.shield_call_unknown_chat, number)
                ShieldChatEvents.post(this, text)
            }
        }
    }

    /**
     * Show a Shield notification for a listed-scam call, mirroring the chat warning.
     */
    private fun showScamNotification(body: String) {
        // The channel must exist before notify. On API 26+, a notification on a missing channel is
        // not shown.
        ShieldNotificationChannel.ensure(this)
        val notification = Notification.Builder(this, "narea_shield")
            .setContentTitle(getString(R.string.shield_call_scam_title))
            .setContentText(body)
            .setSmallIcon(android.R.drawable.ic_notification_clear_all)
            .setAutoCancel(true)
            .setCategory(Notification.CATEGORY_ALARM)
            .build()
        // Reusing the fixed id replaces the previous scam notification instead of stacking a new
        // one.
        NotificationManagerCompat.from(this).notify(SCAM_CALL_NOTIFICATION_ID, notification)
    }

    companion object {
        /** Stable id so a repeat listed-scam call replaces the prior notification. */
        private const val SCAM_CALL_NOTIFICATION_ID = 9998
    }
}
