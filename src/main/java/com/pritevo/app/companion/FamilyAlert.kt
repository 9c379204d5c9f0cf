package com.pritevo.app.companion

import android.content.Context
import android.util.Log
import com.pritevo.app.R
import com.pritevo.app.data.HouseholdSession
import com.pritevo.app.net.NareaApi
import com.pritevo.app.safety.EmergencyLocation
import com.pritevo.app.voice.SpeechVolume
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * Speaks a countdown and, unless it is cancelled, sends an SOS to the whole household.
 * Once that has gone out, it says so and shares the location for the request.
 */
object FamilyAlert {

    enum class Outcome { SENT, CANCELLED, FAILED, NOT_PAIRED }

    suspend fun send(
        context: Context,
        text: String,
        say: suspend (String) -> Unit,
        awaitCancel: suspend () -> Boolean = { false },
        /** What is spoken before the countdown; null speaks the default countdown string. */
        countdownSentence: String? = null,
        onSent: () -> Unit = {},
    ): Outcome {
        val app = context.applicationContext
        SpeechVolume.ensureAudible(app)
        return try {
            warn(app, text, say, awaitCancel, countdownSentence, onSent)
        } finally {
            // Runs on every exit, including a failed send or a thrown error, so the volume raised
            // above is always put back.
            SpeechVolume.restore(app)
        }
    }

    private suspend fun warn(
        app: android.content.Context,
        text: String,
        say: suspend (String) -> Unit,
        awaitCancel: suspend () -> Boolean,
        countdownSentence: String?,
        onSent: () -> Unit,
    ): Outcome {
        val householdId = HouseholdSession.householdId(app)
        // Without a household, nothing is counted down or sent.
        if (householdId == null) {
            say(app.getString(R.string.companion_family_alert_not_paired))
            return Outcome.NOT_PAIRED
        }

        say(countdownSentence ?: app.getString(R.string.companion_alert_countdown_voice))
        // A failing cancel check counts as not cancelled.
        if (runCatching { awaitCancel() }.getOrDefault(false)) {
            say(app.getString(R.string.companion_sos_cancelled))
            return Outcome.CANCELLED
        }

        // The text is trimmed and cut to MAX_LENGTH, so 350 characters left after trimming go out
        // as the first 300.
        val sent = runCatching {
            NareaApi().apply { deviceToken = HouseholdSession.deviceToken(app) }
                .sendSosForId(householdId, text.trim().take(MAX_LENGTH))
        }
            .onFailure { Log.w("FamilyAlert", "SOS for the family did not go out", it) }
        if (sent.isFailure) {
            say(app.getString(R.string.companion_family_alert_failed))
            return Outcome.FAILED
        }
        // Runs only after a successful send, before the confirmation is spoken or the location is
        // shared.
        onSent()

        // Confirm the send while the location for the request is fetched alongside.
        coroutineScope {
            val requestId = sent.getOrNull()
            val location = requestId?.let {
                async {
                    runCatching {
                        EmergencyLocation.shareFor(app, householdId, it)
                    }.getOrNull()
                }
            }
            say(app.getString(R.string.companion_family_alert_sent))
            // A missing request id or a failed location share ends here without speaking a
            // location; the outcome stays SENT. The scope returns only after the location task
            // finishes.
            val report = location?.await() ?: return@coroutineScope
            EmergencyLocation.spokenOutcome(app, report)?.let { say(it) }
        }
        return Outcome.SENT
    }

    /** The longest message text that is sent. */
    private const val MAX_LENGTH = 300
}
