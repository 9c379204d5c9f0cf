package com.pritevo.app.memory

// This file shows part of the MemoryStore class: the family-entry ingest path.
// It canonicalises and filters an incoming family memory, checks relations,
// avoids duplicates, writes or flags contradictions, and updates sync state.
// Members used here but declared in other parts of the class:
//
// private suspend fun guardedOrNull(input: MemoryCandidateInput): MemoryCandidateInput?
// private fun confirmationLevelFor(type: MemoryType, predicate: String): ConfirmationLevel
// internal suspend fun audit(action: AuditAction, target: String, detail: String, actor: Actor? = null)
// private suspend fun writeOrDetectContradiction(input: MemoryCandidateInput, confirmationLevel: ConfirmationLevel, now: Long, actor: Actor, fromFamily: Boolean): IngestResult
// private suspend fun alreadyStored(subject: String, predicate: String, objectValue: String, probe: DuplicateProbe? = null): CanonicalMemory?
// private suspend fun canonicalName(name: String): String
// private suspend fun refineCategory(personId: String, objectValue: String, now: Long, force: Boolean = false)
class MemoryStore(
    private val clock: () -> Long,
    /** Registers each newly stored memory as needing online sync (null = local-only). */
    private val syncStateDao: OnlineSyncStateDao? = null,
) {

    suspend fun storeFromFamily(heard: MemoryCandidateInput, actor: Actor): IngestResult {
        // Every later step, including the filters, guard and duplicate lookup, sees the canonical
        // subject, never the heard spelling.
        val named = heard.copy(subject = canonicalName(heard.subject))
        // A match in either the source text or the value rejects the entry before anything is
        // stored; the audit line records neither.
        if (ProhibitedDataFilter.detect(named.sourceText) || ProhibitedDataFilter.detect(named.objectValue)) {
            audit(AuditAction.REJECTED_PROHIBITED, target = "n/a", detail = "prohibited data pattern in family entry")
            return IngestResult.Rejected("prohibited_data")
        }
        // A relationship triple needs a known relation predicate; the generic
        // "family_relation" predicate also needs a plausible relation value.
        if (named.type == MemoryType.RELATIONSHIP &&
            (!RelationLabel.isKnownRelationPredicate(named.predicate) ||
                (named.predicate == "family_relation" && !RelationLabel.isPlausible(named.objectValue)))
        ) {
            return IngestResult.Rejected("implausible_relation")
        }
        // Read once so the write and the category refinement share one timestamp.
        val now = clock()
        // A guard refusal is reported with the same reason as a failed relation check.
        val t = guardedOrNull(named) ?: return IngestResult.Rejected("implausible_relation")
        // Same triple with the same value is already known: return the stored
        // memory instead of writing it again.
        alreadyStored(t.subject, t.predicate, t.objectValue)?.let { return IngestResult.StoredSilently(it) }
        val level = confirmationLevelFor(t.type, t.predicate)
        val result = writeOrDetectContradiction(t, level, now, actor, fromFamily = true)
        // Any other result, such as a flagged contradiction, gets neither a sync entry nor a
        // category refinement.
        if (result is IngestResult.StoredSilently) {
            // Only a fresh write reaches here; the duplicate return above skips it, so an existing
            // memory is never registered for sync twice.
            syncStateDao?.upsertState(OnlineSyncState(memoryId = result.memory.id))
            // Once the relation is known, refine the person's category from it.
            if (t.type == MemoryType.RELATIONSHIP) {
                refineCategory(result.memory.personId, t.objectValue, now)
            }
        }
        return result
    }

}
