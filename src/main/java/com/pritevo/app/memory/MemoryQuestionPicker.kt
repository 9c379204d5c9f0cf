package com.pritevo.app.memory

/**
 * the questions the shell may put to its host.
 *
 * relation conflicts are asked before open candidates, and at most one
 * question is asked a day.
 *
 * the day's share of [MemoryQuestionSession] is claimed only when a
 * question is actually handed over.
 */
object MemoryQuestionPicker {

    /**
     * the one question today, if there is one and no-one asked yet.
     * housekeeping on the store happens first; its failures are ignored.
     */
    suspend fun pick(
        store: MemoryStore,
        candidateDao: MemoryCandidateDao,
        now: Long,
    ): MemoryQuestion? {
        // checked before housekeeping, so nothing on the store runs once today's question has gone
        // out.
        if (MemoryQuestionSession.hasAsked()) return null
        runCatching { store.discardImplausibleRelationCandidates() }
        runCatching { store.settleRedundantCandidates() }
        // a failed sweep counts as no conflict. only the first conflict is asked; the rest wait
        // for a later day.
        val conflict = runCatching { store.sweepDuplicateRelations() }.getOrDefault(emptyList()).firstOrNull()
        if (conflict != null) {
            // claimed only now, so a day with nothing to ask stays open. false means another
            // caller won the day in between.
            if (!MemoryQuestionSession.claim()) return null
            return MemoryQuestion.Conflict(conflict, RelationConflictQuestion.phrase(conflict))
        }
        val candidate = MemoryConfirmation
            .nextToAsk(runCatching { candidateDao.openCandidates() }.getOrDefault(emptyList()), now)
            ?: return null
        // a candidate that cannot be phrased ends the pick without claiming the day.
        val text = MemoryConfirmation.question(candidate) ?: return null
        if (!MemoryQuestionSession.claim()) return null
        return MemoryQuestion.Candidate(candidate.id, text)
    }

    /** applies the host's answer; store failures are ignored. */
    suspend fun answer(
        store: MemoryStore,
        question: MemoryQuestion,
        yes: Boolean,
    ): MemoryQuestion.Outcome = when (question) {
        is MemoryQuestion.Conflict -> {
            // the outcome is reported even when the store call failed.
            runCatching { store.resolveRelationConflict(question.conflict, yes) }
            MemoryQuestion.Outcome.RELATION_RESOLVED
        }
        is MemoryQuestion.Candidate ->
            if (yes) {
                runCatching { store.confirmCandidate(question.candidateId) }
                MemoryQuestion.Outcome.CONFIRMED
            } else {
                runCatching { store.rejectCandidate(question.candidateId, "host declined") }
                MemoryQuestion.Outcome.REJECTED
            }
    }
}
