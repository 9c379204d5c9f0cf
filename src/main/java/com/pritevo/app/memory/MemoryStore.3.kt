package com.pritevo.app.memory

import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class MemoryStore @Inject constructor(
    private val db: AppDatabase,
    private val candidateDao: MemoryCandidateDao,
    private val memoryDao: CanonicalMemoryDao,
    private val graph: MemoryGraphStore,
    private val revisionEngine: MemoryRevisionEngine,
    private val syncStateDao: OnlineSyncStateDao?
) {

    private val integrityGate = MemoryIntegrityGate(memoryDao)

    // Checks for an already stored memory or an open duplicate candidate, then either writes the
    // input directly or keeps it as a candidate awaiting confirmation.
    private suspend fun ingestGuarded(
        input: MemoryCandidateInput,
        level: ConfirmationLevel,
        now: Long,
    ): IngestResult {
        val probe = DuplicateProbe(
            input.type, input.stability, input.sourceText,
            input.sensitivity, input.eventDate
        )
        // A matching stored memory counts as already written, unless it is the one being superseded.
        alreadyStored(input.subject, input.predicate, input.objectValue, probe)
            ?.takeIf { it.id != input.supersedesMemoryId }
            ?.let { return IngestResult.StoredSilently(it) }
        // The confidence floor is checked only after the stored-memory lookup, so a low-confidence
        // input that matches an existing memory still returns StoredSilently instead of Rejected.
        if (input.confidence < 0.85) return IngestResult.Rejected("confidence_below_0.85")
        // An open duplicate is reused rather than inserted again. A supersede target is copied
        // onto it only when it has none, so the first recorded target is kept.
        candidateDao.findOpenDuplicate(input.type, input.subject, input.predicate, input.objectValue)
            ?.let { existing ->
                var updated = existing
                if (input.supersedesMemoryId != null && existing.supersedesMemoryId == null) {
                    candidateDao.setSupersedes(existing.id, input.supersedesMemoryId)
                    updated = existing.copy(supersedesMemoryId = input.supersedesMemoryId)
                }
                // PENDING candidates stay kept; any other open status is reported as awaiting
                // confirmation.
                return if (updated.status == CandidateStatus.PENDING)
                    IngestResult.KeptAsCandidate(updated)
                else IngestResult.AwaitingConfirmation(updated)
            }

        // True only for non-sensitive memories in the SHORT or HIDDEN sections.
        val sportRestricted = input.sensitivity != Sensitivity.SENSITIVE &&
            MemorySections.sectionOf(input.type, input.predicate, input.stability) in
                setOf(MemorySection.SHORT, MemorySection.HIDDEN)

        val coldSwap = input.supersedesMemoryId != null

        val safeSwap = sportRestricted &&
            shortTargetsOnly(
                input.supersedesMemoryId,
                input.isCorrection,
                input.subject,
                input.predicate,
                input.objectValue
            )

        // A replacement that the short-only guard does not clear needs confirmation.
        if (coldSwap && !safeSwap) {
            val candidate = buildCandidate(input, level, CandidateStatus.AWAITING_CONFIRMATION, now)
            candidateDao.insert(candidate)
            return IngestResult.AwaitingConfirmation(candidate)
        }

        // Explicit, confident, non-sensitive relationship statements at C2 are written right away.
        if (input.type == MemoryType.RELATIONSHIP &&
            input.captureMethod == CaptureMethod.EXPLICIT_STATEMENT &&
            level == ConfirmationLevel.C2 &&
            input.confidence >= 0.90 &&
            input.sensitivity != Sensitivity.SENSITIVE
        ) {
            val result = writeOrDetectContradiction(input, level, now, Actor.HOST)
            // Sync state and category refinement follow only a silent store; any other result is
            // returned untouched.
            if (result is IngestResult.StoredSilently) {
                syncStateDao?.upsertState(OnlineSyncState(result.memory.id))
                refineCategory(result.memory.personId, input.objectValue, now)
                return result
            }
            return result
        }

        val section = MemorySections.sectionOf(input.type, input.predicate, input.stability)
        val proactiveAllowed = section == MemorySection.SHORT || section == MemorySection.HIDDEN

        // Decides whether the user has to confirm before the memory is written.
        val mustAsk = if (proactiveAllowed) {
            when {
                input.sensitivity == Sensitivity.SENSITIVE -> true // sensitive short memories are always confirmed
                // A non-null supersede id reaching here has already passed the short-only guard,
                // because otherwise the method returned at the replacement check.
                !input.isCorrection || input.supersedesMemoryId != null -> false
                // a correction is confirmed unless the short-only guard clears it
                else -> !shortTargetsOnly(null, true, input.subject, input.predicate, input.objectValue)
            }
        } else {
            // Outside SHORT and HIDDEN, a direct write needs confidence of at least 0.95, no
            // inference, a level other than C2 or C3, and non-sensitive input. For example, 0.94
            // always asks.
            input.confidence < 0.95 ||
                input.captureMethod == CaptureMethod.INFERRED ||
                level == ConfirmationLevel.C2 ||
                level == ConfirmationLevel.C3 ||
                input.sensitivity == Sensitivity.SENSITIVE
        }

        if (!mustAsk) return writeOrDetectContradiction(input, level, now)

        val candidate = buildCandidate(input, level, CandidateStatus.AWAITING_CONFIRMATION, now)
        candidateDao.insert(candidate)
        return IngestResult.AwaitingConfirmation(candidate)
    }
}
