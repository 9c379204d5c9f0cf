package com.pritevo.app.memory

class MemoryStore(
    private val db: NareaDatabase,
    private val memoryDao: MemoryDao,
    private val candidateDao: MemoryCandidateDao,
    private val cooldownDao: SensitiveCooldownDao,
    private val auditDao: MemoryAuditLogDao,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val wellbeingShieldStore: WellbeingShieldStore? = null,
    private val syncStateDao: OnlineSyncStateDao?,
) {

    /**
     * Confirm a pending candidate and write it into Memory.
     */
    suspend fun confirmCandidate(candidateId: String, confirmedBy: Actor): IngestResult {
        // An unknown id returns before any write, settle or sync call.
        val candidate = candidateDao.findById(candidateId)
            ?: return IngestResult.Rejected(reason = "candidate_not_found")

        val input = MemoryCandidateInput(
            conversationRef = candidate.conversationRef,
            type = candidate.type,
            proposedSubject = candidate.proposedSubject,
            proposedPredicate = candidate.proposedPredicate,
            proposedObject = candidate.proposedObject,
            sourceText = candidate.sourceText,
            captureMethod = candidate.captureMethod,
            confidence = candidate.confidence,
            sensitivity = candidate.sensitivity,
            stability = candidate.stability,
            futureUtility = candidate.futureUtility,
            isCorrection = candidate.isCorrection,
            eventDate = candidate.eventDate,
            recurringMonthDay = candidate.recurringMonthDay,
            relationCategoryHint = candidate.relationCategoryHint,
            displayText = candidate.displayText,
            supersedesMemoryId = candidate.supersedesMemoryId,
            // Only a system confirmation carries over the candidate's creation time.
            createdAt = if (confirmedBy == Actor.SYSTEM) candidate.createdAt else null,
        )

        val guardedInput = guardedOrNull(input)
            ?: run {
                // The guard refused the input: reject the candidate so it
                // doesn't linger in the queue.
                settleCandidate(candidateId, CandidateStatus.REJECTED)
                return IngestResult.Rejected(reason = "implausible_relation")
            }

        // The clock is read once, so the write and contradiction check share one timestamp.
        val result = writeOrDetectContradiction(guardedInput, candidate.confirmationLevel, clock(), confirmedBy)
        // A silently stored memory gets a sync state row when syncing is set up.
        if (result is IngestResult.StoredSilently) {
            // Only a silently stored memory gets a sync row here, and none at all when
            // syncStateDao is null.
            syncStateDao?.upsertState(
                OnlineSyncState(
                    localId = result.memory.id,
                )
            )
        }
        // A contradiction returns before any settling, so the candidate stays open until the user
        // decides between the conflicting facts.
        if (result is IngestResult.ContradictionNeedsConfirmation) return result

        settleCandidate(candidateId, CandidateStatus.ACCEPTED)
        // Runs only after the confirmed candidate is accepted; every open copy that sameFactAs
        // matches is also marked accepted instead of being offered again.
        settleOpenCopiesOf(candidate, candidateId)
        return result
    }

    /**
     * The fact was confirmed: retire any other open candidate that would
     * write the same memory. Returns how many were settled.
     */
    private suspend fun settleOpenCopiesOf(confirmed: MemoryCandidate, exceptId: String): Int {
        // The confirmed candidate itself is left out by id.
        val copies = candidateDao.openCandidates()
            .filter { it.id != exceptId && sameFactAs(it, confirmed) }
        copies.forEach { settleCandidate(it.id, CandidateStatus.ACCEPTED) }
        return copies.size
    }

}
