/*
 * Turns a commitment with a due time into a pending P2 reminder candidate in Dutch or English,
 * linked back to the commitment by its id.
 */
package com.pritevo.app.proactive

import com.pritevo.app.host.ConsentScope
import com.pritevo.app.locale.HostLanguage
import com.pritevo.app.memory.Commitment
import java.util.UUID

object CommitmentTriggerSource {

    fun candidateFor(
        commitment: Commitment,
        lang: String = HostLanguage.current,
    ): TriggerCandidate? {
        // Commitments without a due time yield no candidate, because the reminder is scheduled at
        // that time.
        val dueAt = commitment.dueAt ?: return null
        // The description is spliced in right after "you", so it must read as a verb phrase. The
        // same text is also used as the visual message.
        val spoken = HostLanguage.pick(
            "U vertelde dat u ${commitment.description}. Zal ik u daaraan herinneren?",
            "You told me that you ${commitment.description}. Shall I remind you of that?",
            lang,
        )
        // Each option maps to an action id. "later" asks for a 60-minute snooze, passed as the
        // string "60".
        val options = listOf(
            InteractionOption(
                id = "done",
                label = HostLanguage.pick("Dat heb ik al gedaan", "I have already done that", lang),
                action = "commitment.mark_done",
            ),
            InteractionOption(
                id = "later",
                label = HostLanguage.pick("Later", "Later", lang),
                action = "trigger.snooze",
                parameters = mapOf("minutes" to "60"),
            ),
            InteractionOption(
                id = "dismiss",
                label = HostLanguage.pick("Niet meer nodig", "No longer needed", lang),
                action = "commitment.cancel",
            ),
        )
        // A fresh random id is made on every call, so two calls for one commitment give distinct
        // candidates that share only sourceReferenceId.
        return TriggerCandidate(
            id = UUID.randomUUID().toString(),
            category = ConsentScope.APPOINTMENTS,
            sourceType = TriggerSourceType.COMMITMENT_FOLLOW_UP,
            sourceReferenceId = commitment.id,
            title = HostLanguage.pick("Herinnering", "Reminder", lang),
            spokenMessage = spoken,
            visualMessage = spoken,
            scheduledAt = dueAt,
            priority = Priority.P2,
            requiresExactTiming = false,
            interactionOptions = options,
            status = TriggerStatus.PENDING,
            createdAt = System.currentTimeMillis(),
        )
    }
}
