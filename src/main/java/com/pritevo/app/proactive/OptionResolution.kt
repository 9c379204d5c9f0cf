package com.pritevo.app.proactive

import android.content.Context
import android.util.Log

/**
 * Verwerkt een gekozen optie op een al geopend proactief moment.
 */
object OptionResolution {
    /**
     * Resolveert de gekozen optie-id. Levert dat een herschedulering op, dan wordt die ingepland
     * en teruggegeven. Anders wordt de bijbehorende trigger als beantwoord gemeld en is het
     * resultaat null.
     */
    suspend fun resolve(
        context: Context,
        interactionDao: ProactiveInteractionDao,
        triggerDao: TriggerCandidateDao,
        interactionId: String,
        optionId: String,
        respondedAt: Long,
    ): TriggerCandidate? {
        val reschedule = ResponseHandler.resolve(
            interactionDao = interactionDao,
            triggerDao = triggerDao,
            interactionId = interactionId,
            optionId = optionId,
            respondedAt = respondedAt,
        )

        // A reschedule takes precedence: in that case the trigger is never reported as answered.
        if (reschedule != null) {
            // The application context keeps the scheduler from holding a shorter-lived context.
            TriggerScheduler(context.applicationContext).schedule(reschedule)
            Log.i("OptionResolution", "sluimering ingepland: ${reschedule.id} om ${reschedule.scheduledAt}")
            return reschedule
        }

        // Een fout bij het melden van de uitkomst mag de afhandeling niet breken.
        try {
            // Without a linked interaction or trigger nothing is reported. The result then stays
            // null.
            val waarOver = interactionDao.get(interactionId)?.triggerId
                ?: return reschedule
            val trigger = triggerDao.get(waarOver) ?: return reschedule
            QuestionOutcomeReporter.report(
                context, trigger.id, trigger.sourceType, QuestionOutcome.BEANTWOORD, at = respondedAt,
            )
        } catch (_: Throwable) {
        }

        return reschedule
    }
}
