package com.pritevo.app.proactive

import android.content.Context
import com.pritevo.app.agenda.NareaDatabase

/**
 * The same-topic gate: before a candidate is asked, looks for a recent resolved
 * interaction whose trigger covers the same topic, so that an earlier answer can be
 * reused instead of asking again.
 */
object SameTopicGate {

    /**
     * The lookback window starts two hours before [now], or at [askedSince] when that
     * is earlier.
     */
    suspend fun find(
        context: Context,
        trigger: TriggerCandidate,
        now: Long = System.currentTimeMillis(),
        askedSince: Long? = null
    ): CheckTopic.Answered? {
        // A trigger with no topic can match nothing, so return before any database work.
        CheckTopic.topicOf(trigger.sourceType, trigger.spokenMessage) ?: return null
        // A trigger set for asking later never reuses an earlier answer.
        if (AskAgainLater.isLater(trigger.id)) return null

        val db = NareaDatabase.get(context)
        val triggerDao = db.triggerCandidateDao()
        // 7_200_000 ms is two hours. A null askedSince becomes Long.MAX_VALUE, so minOf falls back
        // to now minus two hours. Example: now 10:00, askedSince 07:30 gives 07:30.
        val windowStart = minOf(now - 7_200_000L, askedSince ?: Long.MAX_VALUE)
        val recent = db.proactiveInteractionDao().closedSince(windowStart)
            .filter {
                it.state == InteractionState.RESOLVED && it.respondedAt != null &&
                    // A snooze resolution is not an answer.
                    it.resolvedAction?.contains("snooze", ignoreCase = true) != true
            }
        val answered = recent.mapNotNull { row ->
            val candidate = triggerDao.get(row.triggerId) ?: return@mapNotNull null
            val topic = CheckTopic.topicOf(candidate.sourceType, candidate.spokenMessage)
                ?: return@mapNotNull null
            // The filter's null check does not carry into this lambda, so respondedAt is read
            // again.
            val respondedAt = row.respondedAt ?: return@mapNotNull null
            CheckTopic.Answered(
                candidate.id,
                candidate.sourceType,
                topic,
                respondedAt,
                row.resolvedAction,
                row.resolvedParameters
            )
        }
        return CheckTopic.findAnswered(
            trigger.id, trigger.sourceType, trigger.spokenMessage, answered, now, askedSince
        )
    }

    /** Store the existing answer's outcome on the interaction that was about to be asked. */
    suspend fun resolveWithExisting(
        context: Context,
        interactionId: String,
        existing: CheckTopic.Answered
    ) {
        val dao = NareaDatabase.get(context).proactiveInteractionDao()
        // The earlier answer's time is kept as the resolution time, and a missing action falls
        // back to a free-text answer.
        dao.resolve(
            interactionId,
            existing.resolvedAction ?: "voice.free_text_answer",
            existing.resolvedParameters,
            existing.answeredAt
        )
    }
}
