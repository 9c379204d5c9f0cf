package com.pritevo.app.proactive

import android.content.Context
import com.pritevo.app.data.HealthConsentPolicy

/**
 * Stops health triggers from being re-asked by an armed ladder once health consent is withdrawn.
 */
object LadderConsentGate {

    /** True when [sourceType] is a health trigger and [healthAllowed] is false — the ladder must
     *  stop re-asking rather than launch. */
    fun mustStop(sourceType: TriggerSourceType, healthAllowed: Boolean): Boolean =
        !healthAllowed && HealthConsentPolicy.isHealthTrigger(sourceType)

    /** Clear every armed ladder whose topic is a health trigger. */
    fun clearHealthLadders(context: Context) {
        // Only ladders whose trigger is a health trigger are cleared by id; ladders for other
        // triggers stay armed.
        ProactiveVoiceLadder.allArmed(context)
            .filter { HealthConsentPolicy.isHealthTrigger(it.sourceType) }
            .forEach { ProactiveVoiceLadder.clear(context, it.triggerId) }
    }
}
