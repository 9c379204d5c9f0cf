/*
 * Reports an unconfirmed urgent voice phrase to the server as a VOICE_UNCONFIRMED_URGENT check
 * result, with the question cut to 500 and the transcript to 2000 characters. Any thrown error is
 * only logged as a warning, and the closing let turns the Result into Unit.
 */
package com.pritevo.app.proactive

import android.content.Context
import android.util.Log
import com.pritevo.app.data.HouseholdSession
import com.pritevo.app.net.NareaApi

/**
 * Meldt een onbevestigde noodzin als proactieve-check-uitkomst aan de server.
 * Best-effort: een mislukte melding wordt alleen gelogd.
 */
internal suspend fun escalateUnconfirmedUrgent(
    householdId: String,
    checkId: String,
    subject: String,
    question: String,
    text: String,
    now: Long,
    app: Context,
) = runCatching {
    // Each call builds its own client, with the device token handed over as a lambda rather than
    // read here.
    NareaApi(deviceTokenProvider = { HouseholdSession.deviceToken(app) })
        .postProactiveCheckResult(
            householdId = householdId,
            triggerId = checkId,
            checkType = "VOICE_UNCONFIRMED_URGENT",
            subject = subject,
            question = question.take(500),
            transcript = text.take(2000),
            companionReply = null,
            timestamp = now,
        )
}.onFailure { Log.w("ProactiveVoiceAnswerFlow", "escalatie onbevestigde noodzin niet verstuurd", it) }.let { }
