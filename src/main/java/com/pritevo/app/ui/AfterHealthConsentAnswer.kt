/*
 * Forwards a health-consent answer and its context to HealthConsentEffects.afterAnswer, suspending
 * the caller until that call returns.
 */
package com.pritevo.app.ui

import android.content.Context
import com.pritevo.app.data.HealthConsentEffects
import com.pritevo.app.data.HealthConsentPolicy

/** Zijdelingse effecten na een gezondheids-toestemming-antwoord. */
suspend fun afterHealthConsentAnswer(context: Context, answer: HealthConsentPolicy.Answer) {
    HealthConsentEffects.afterAnswer(context, answer)
}
