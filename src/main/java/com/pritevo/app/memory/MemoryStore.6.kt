package com.pritevo.app.memory

class MemoryStore(
    private val canonicalDao: CanonicalMemoryDao,
    private val hostName: () -> String,
    private val embedder: ((String) -> List<Float>)? = null, // optional; without it a missing embedding stays missing
    private val syncStateDao: OnlineSyncStateDao? = null,
) {
    /**
     * Reconciles a candidate with the active memories. A duplicate is reconfirmed.
     * A contradicting memory is either superseded or sent back for confirmation.
     * Anything else is written as a new canonical memory.
     */
    private suspend fun writeOrDetectContradiction(
        input: MemoryCandidateInput,
        confirmationLevel: ConfirmationLevel,
        now: Long,
        actor: Actor,
        fromFamily: Boolean,
    ): IngestResult {
        // Stored memories are keyed with the current host name, the same as the input key, so host
        // never separates two otherwise equal facts.
        fun keyOf(name: String, m: CanonicalMemory) = MemoryKey.of(m.subject, m.predicate, m.objectValue, name)

        val active = canonicalDao.allActive()
        val host = hostName()
        val inputKey = MemoryKey.of(input.subject, input.predicate, input.objectValue, host)
        // A SHORT-section item only counts as the same fact when its event date matches too, so readings
        // on different days coexist.
        val inputSection = MemorySections.sectionOf(input.type, input.predicate, input.stability)
        // If several active memories match, only the first one in allActive order is reconfirmed.
        val existing = active.firstOrNull { m ->
            inputKey.sameFactAs(keyOf(host, m)) && (inputSection != MemorySection.SHORT || m.eventDate == input.eventDate)
        }

        if (existing == null) {
            // No duplicate: look for an active memory that this candidate contradicts.
            val contradiction = active.firstOrNull { m -> inputKey.contradicts(keyOf(host, m)) }
            if (contradiction != null) {
                // A specific relation word over a generic one is a refinement of the same value.
                val isRefinement = contradiction.predicate == "family_relation" &&
                    RelationWords.isGeneric(contradiction.objectValue) &&
                    !RelationWords.isGeneric(input.objectValue)
                // From the family flow, a relation that was not explicitly stated may be extended.
                val extendsFamily = fromFamily &&
                    contradiction.predicate == "family_relation" &&
                    contradiction.captureMethod != CaptureMethod.EXPLICIT_STATEMENT
                if (extendsFamily && !input.isCorrection && !isRefinement) {
                    // Same relation category without a broad-to-specific sharpening: keep the existing memory.
                    val sameDomain = RelationWords.categoryFor(contradiction.objectValue) ==
                        RelationWords.categoryFor(input.objectValue)
                    val specificOverBroad = RelationWords.isBroad(contradiction.objectValue) &&
                        !RelationWords.isBroad(input.objectValue)
                    // Only this early return skips the write, the audit and the sync mark. The
                    // existing memory comes back unchanged.
                    if (sameDomain && !specificOverBroad) return IngestResult.StoredSilently(contradiction)
                }
                // When extendsFamily holds without a correction or refinement, control reaches
                // this point only if the categories differ or a specific word replaces a broad
                // one.
                if (input.isCorrection || isRefinement || extendsFamily) {
                    // Supersede the conflicting memory and write the new one in its place.
                    canonicalDao.update(contradiction.copy(status = CanonicalStatus.SUPERSEDED, validTo = now, updatedAt = now))
                    audit(AuditAction.SUPERSEDED, contradiction.id, "superseded: explicit_correction", actor)
                    // The superseded memory's sync state is marked here; the new memory gets its
                    // own write path.
                    syncStateDao?.upsertState(OnlineSyncState(contradiction.id))
                    val written = writeNewCanonical(input, confirmationLevel, now, actor, supersedes = contradiction.id)
                    audit(AuditAction.CORRECTED, written.id, "correction of ${contradiction.id}", actor)
                    // A changed family relation refines the person's category from the new label.
                    if (contradiction.predicate == "family_relation") {
                        // force = true lets the new label override a category already set on the
                        // person.
                        refineCategory(written.personId, input.objectValue, now, force = true)
                    }
                    return IngestResult.StoredSilently(written)
                }
                // Nothing is written or audited here. The caller must confirm before the
                // contradicted memory changes.
                return IngestResult.ContradictionNeedsConfirmation(contradiction, input)
            }
            val fresh = writeNewCanonical(input, confirmationLevel, now, actor)
            return IngestResult.StoredSilently(fresh)
        }

        // Duplicate found: reconfirm it, keeping the higher confidence and filling in a missing embedding.
        val mergedConfidence = maxOf(existing.confidence, input.confidence)
        // The embedding is computed from the existing summary only when none is stored and an
        // embedder was given. Confidence never decreases, so 0.9 merged with 0.6 stays 0.9.
        val accepted = existing.copy(
            confidence = mergedConfidence,
                embedding = existing.embedding ?: embedder?.invoke(existing.summary),
            lastConfirmedAt = now,
            updatedAt = now,
        )
        canonicalDao.update(accepted)
        audit(AuditAction.CONFIRMED, accepted.id, "duplicate statement reconfirmed existing memory", actor)
        return IngestResult.StoredSilently(accepted)
    }
}
