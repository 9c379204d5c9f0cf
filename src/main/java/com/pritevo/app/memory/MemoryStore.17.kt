package com.pritevo.app.memory

class MemoryStore(
    private val candidateDao: MemoryCandidateDao,
    /**
     * The startup-journal fact source. Optional: when null there is no journal
     * to read, and the startup-journal sweep is a no-op.
     */
    private val startJournalSections: (suspend () -> Map<String, String>)?,
) {

    /**
     * Discard every open candidate whose fact already renders into the
     * current Startup Journal, audit-stamped `discarded: already_in_start_journal`.
     *
     * Candidates that carry something the journal does NOT have survive
     * untouched. No-op when there is no journal source, the journal cannot be
     * read, or the journal is empty.
     *
     * @return how many candidates were discarded
     */
    suspend fun discardCandidatesAlreadyInStartJournal(): Int {
        val lookup = startJournalSections ?: return 0
        // A failing journal read counts as an empty journal, so the sweep discards nothing rather
        // than throwing.
        val sections = runCatching { lookup() }.getOrDefault(emptyMap())
        if (sections.isEmpty()) return 0

        var discarded = 0
        // Only candidates that are settled and audited add to the returned count.
        for (candidate in candidateDao.openCandidates()) {
            // relationship candidates are never discarded against the journal
            if (candidate.type == MemoryType.RELATIONSHIP) continue
            if (!StartJournalFacts.alreadyKnows(sections, candidate.proposedObject)) continue
            // The status is REJECTED, but the audit row records DELETED.
            settleCandidate(candidate.id, CandidateStatus.REJECTED)
            audit(
                action = AuditAction.DELETED,
                memoryId = candidate.id,
                reason = "discarded: already_in_start_journal"
            )
            discarded++
        }
        return discarded
    }

    /**
     * Collapse open duplicates. Candidates group by their fact key, and within
     * a group only the best survivor stays open (highest futureUtility, newest
     * on a tie). The rest settle ACCEPTED.
     *
     * A group whose fact is already stored settles every member instead of
     * keeping one open.
     *
     * @return how many candidates were settled
     */
    suspend fun settleRedundantCandidates(): Int {
        var settledCount = 0
        for (group in candidateDao.openCandidates().groupBy { factKey(it) }.values) {
            // groupBy never yields an empty group, so first() cannot throw here.
            val sample = group.first()
            val alreadyCanonical = alreadyStored(
                subject = sample.proposedSubject,
                predicate = sample.proposedPredicate,
                objectValue = sample.proposedObject,
                probe = DuplicateProbe(
                    sample.type,
                    sample.stability,
                    sample.sourceText,
                    sample.sensitivity,
                    sample.eventDate
                )
            )

            // A null survivor means no member is skipped, so a group whose fact is already stored
            // settles ACCEPTED in full. Otherwise the highest futureUtility wins and createdAt
            // breaks ties: utilities 0.8, 0.8 and 0.5 with createdAt 10, 20 and 5 keep the 0.8
            // created at 20 open.
            val survivorId = if (alreadyCanonical != null) null
            else group.maxWithOrNull(
                compareBy({ it.futureUtility }, { it.createdAt })
            )?.id

            for (candidate in group) {
                if (candidate.id == survivorId) continue
                settleCandidate(candidate.id, CandidateStatus.ACCEPTED)
                settledCount++
            }
        }
        return settledCount
    }

    /**
     * Reject an open candidate with the given [status], together with an
     * audit row recording [reason] and [actor].
     */
    suspend fun rejectCandidate(
        candidateId: String,
        reason: String,
        actor: Actor = Actor.HOST,
        status: CandidateStatus = CandidateStatus.REJECTED
    ) {
        settleCandidate(candidateId, status)
        audit(AuditAction.DELETED, candidateId, reason, actor)
    }
}
