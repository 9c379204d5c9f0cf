package com.pritevo.app.ui

import android.content.Context
import com.pritevo.app.proactive.PhoneBusy
import com.pritevo.app.proactive.ProactiveOverlayActivity
import com.pritevo.app.proactive.ProactiveVoiceAnswerFlow
import com.pritevo.app.voice.ReenrollAdvice

/**
 * De actuele herinschrijf-reden, of null als er geen is of als
 * [ReenrollAdvice.mayOfferNow] zegt nu te zwijgen (overlay in beeld,
 * spraakantwoord bezig, in gesprek).
 */
fun currentReenrollReason(context: Context): ReenrollAdvice.Reason? {
    // An overlay that is showing and a busy voice answer are passed as one combined flag.
    if (!ReenrollAdvice.mayOfferNow(
            ProactiveOverlayActivity.isShowing() || ProactiveVoiceAnswerFlow.isBusy(),
            PhoneBusy.isInCall(context),
        )) {
        return null
    }
    return ReenrollAdvice.current(context)?.also { reason ->
        // Markeer NO_PRINT als aangeboden zodra hij wordt teruggegeven.
        if (reason == ReenrollAdvice.Reason.NO_PRINT) {
            // Calling this is not read-only: a NO_PRINT result is recorded as offered, so avoid
            // calling it speculatively.
            ReenrollAdvice.markNoPrintOffered(context)
        }
    }
}
