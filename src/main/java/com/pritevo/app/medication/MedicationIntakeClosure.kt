package com.pritevo.app.medication

import android.content.Context
import androidx.core.app.NotificationManagerCompat
import com.pritevo.app.agenda.NareaDatabase
import com.pritevo.app.proactive.InteractionState
import com.pritevo.app.proactive.ProactiveInteraction
import com.pritevo.app.proactive.ProactiveVoiceLadder
import com.pritevo.app.proactive.TriggerCandidate
import com.pritevo.app.proactive.TriggerSourceType

/**
 * Medication care loop: confirming a dose as taken also closes the system's own proactive
 * interaction(s) bound to the covered medication trigger (AWAITING_RESPONSE -> resolved with
 * [TAKEN_ACTION]), and clears their notification and voice surfaces.
 *
 * It deliberately does NOT complete the TriggerCandidate itself: only the open interaction(s)
 * bound to the covered trigger, via ProactiveInteraction.triggerId, are closed.
 */
object MedicationIntakeClosure {

    /** Response action recorded when the user confirms the dose was taken. */
    const val TAKEN_ACTION = "medication.confirm_taken"

    /** Interaction ids (from [rows]) to mark RESOLVED: open (AWAITING_RESPONSE) and bound to one
     *  of [coveredTriggerIds]. */
    fun interactionsToResolve(
        rows: List<ProactiveInteraction>,
        coveredTriggerIds: Set<String>,
    ): List<String> = rows
        .filter { it.state == InteractionState.AWAITING_RESPONSE && it.triggerId in coveredTriggerIds }
        .map { it.id }

    /** Resolve the covered open interaction(s) for [medicationId] and cancel their surfaces. Narrow:
     *  touches nothing else and does not complete the trigger. Failures of the individual DAO
     *  lookups, resolves and surface clean-ups are swallowed. */
    suspend fun closeCovered(context: Context, medicationId: Int, now: Long = System.currentTimeMillis()) {
        val db = NareaDatabase.get(context)
        // A failed lookup counts as no covered triggers, so nothing is resolved or cleared.
        val covered = runCatching {
            db.triggerCandidateDao()
                .findAllBySourceReference(TriggerSourceType.MEDICATION, medicationId.toString())
        }.getOrDefault(emptyList())
            .filter { MedicationCoverage.isCovered(context, it) }
        if (covered.isEmpty()) return
        val coveredIds = covered.map { it.id }.toSet()
        val interactionDao = db.proactiveInteractionDao()
        // A failed lookup drops only that trigger's rows; the rows are then filtered again because
        // they may include interactions that are no longer open.
        val rows = coveredIds.flatMap { tid -> runCatching { interactionDao.forTrigger(tid) }.getOrDefault(emptyList()) }
        for (interactionId in interactionsToResolve(rows, coveredIds)) {
            runCatching { interactionDao.resolve(interactionId, TAKEN_ACTION, null, now) }
        }
        // Clear the open surfaces for the covered triggers.
        for (triggerId in coveredIds) {
            // Cancels the notification posted under the trigger id's hashCode, so the id must be
            // derived the same way wherever it is posted, or it stays showing.
            runCatching { NotificationManagerCompat.from(context).cancel(triggerId.hashCode()) }
            runCatching { ProactiveVoiceLadder.clear(context, triggerId) }
        }
    }
}
