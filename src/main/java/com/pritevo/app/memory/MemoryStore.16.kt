package com.pritevo.app.memory

class MemoryStore internal constructor(
    private val candidateDao: MemoryCandidateDao,
    private val conflictDao: MemoryConflictDao,
    private val canonicalDao: CanonicalMemoryDao,
    private val vectorDao: MemoryVectorDao,
    private val auditDao: MemoryAuditDao,
    private val syncStateDao: OnlineSyncStateDao? = null,
) {
    private val vectorSearcher = VectorSearcher(vectorDao)
    private val clock: () -> Long = { System.currentTimeMillis() }
    var onAuditFailure: ((Throwable) -> Unit)? = null

    /**
     * Host settles a conflict by choosing who is right: the kept side
     * stays active, the rest are superseded.
     */
    suspend fun resolveRelationConflict(
        conflict: RelationConflicts.Conflict,
        keepNewest: Boolean,
    ) {
        // One timestamp per call, so supersededAt and updatedAt match on every row settled
        // together.
        val now = clock()
        val losers = if (keepNewest) {
            conflict.others
        } else {
            // Keeping the older side keeps only the first of others: with others [A, B, C], the
            // losers are newest, B and C, and A stays active.
            listOf(conflict.newest) + conflict.others.drop(1)
        }
        for (loser in losers) {
            canonicalDao.update(
                loser.copy(supersededAt = now, status = CanonicalStatus.SUPERSEDED, updatedAt = now),
            )
            audit(AuditAction.SUPERSEDED, loser.id, "superseded: host_chose_other_relation", actor = Actor.HOST)
            // Flags each changed row for online sync; skipped when no sync DAO was given.
            syncStateDao?.upsertState(OnlineSyncState(loser.id))
        }
    }

    /**
     * Sweep over active family relations: supersede the duplicates of a
     * relationship that has a newer statement. Returns the conflicts that
     * need a human's call.
     */
    suspend fun sweepDuplicateRelations(): List<RelationConflicts.Conflict> {
        // Only active family_relation rows are planned over; other predicates are never superseded
        // here.
        val plan = RelationConflicts.plan(canonicalDao.findActiveByPredicate("family_relation"))
        val now = clock()
        for (superseded in plan.toSupersede) {
            canonicalDao.update(
                superseded.copy(supersededAt = now, status = CanonicalStatus.SUPERSEDED, updatedAt = now),
            )
            audit(
                AuditAction.SUPERSEDED,
                superseded.id,
                "duplicate family relation folded onto a newer statement of the same relationship",
            )
            syncStateDao?.upsertState(OnlineSyncState(superseded.id))
        }
        return plan.conflicts
    }

    /**
     * Knowledge graph hygiene: drop open relationship candidates that the
     * junk-object rule or the relation whitelist rejects. Returns how many
     * were dropped.
     */
    suspend fun discardImplausibleRelationCandidates(): Int {
        var removed = 0
        candidateDao.openCandidates().forEach { candidate ->
            if (candidate.type != MemoryType.RELATIONSHIP) return@forEach
            // Any predicate off the whitelist is rejected, but the object check applies only to
            // family_relation.
            val implausible =
                !RelationLabel.isKnownRelationPredicate(candidate.proposedPredicate) ||
                    (candidate.proposedPredicate == "family_relation" &&
                        !RelationLabel.isPlausible(candidate.proposedObject))
            if (implausible) {
                settleCandidate(candidate.id, CandidateStatus.REJECTED)
                audit(AuditAction.DELETED, candidate.id, "discarded: implausible_relation_candidate")
                removed++
            }
        }
        return removed
    }
}
