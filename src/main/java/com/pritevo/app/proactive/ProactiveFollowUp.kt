package com.pritevo.app.proactive

import android.content.Context
import com.pritevo.app.agenda.NareaDatabase
import com.pritevo.app.memory.CommitmentKind

/**
 * Reminds the host of what they said they would do: each open commitment with a due time gets
 * one stored and scheduled check-in through [CommitmentTriggerSource].
 */
class ProactiveFollowUp(private val context: Context) {

    /**
     * Nothing is asked before the morning has [settled]. Appointments have their own reminders and
     * are left out; a commitment that already has its check-in is not planned twice.
     */
    suspend fun remindPendingCommitments(settled: Boolean) {
        if (!settled) return
        val db = NareaDatabase.get(context)
        val triggers = db.triggerCandidateDao()
        val scheduler = TriggerScheduler(context)
        for (commitment in db.commitmentDao().openOnes()) {
            if (commitment.kind == CommitmentKind.APPOINTMENT) continue
            val candidate = CommitmentTriggerSource.candidateFor(commitment) ?: continue
            val ref = candidate.sourceReferenceId ?: continue
            if (triggers.findBySource(candidate.sourceType, ref, candidate.scheduledAt) != null) continue
            triggers.upsert(candidate)
            scheduler.schedule(candidate)
        }
    }
}
