package com.pritevo.app.memory

class MemoryStore(
    private val canonicalDao: CanonicalMemoryDao,
    private val syncStateDao: OnlineSyncStateDao?,
) {

    internal suspend fun tidyPersonRelations(personId: String, name: String, now: Long) {
        // First pass: rows whose subject is not the person's name are renamed, or retired for circle pairings.
        for (row in tidyPersonRelationsLive(personId)) {
            if (row.subject.equals(name, ignoreCase = true) ||
                PersonNameKey.sameName(row.subject, name)
            ) {
                continue
            }
            if (row.captureMethod == CaptureMethod.CIRCLE_PAIRING) {
                retire(row, null, now, Actor.SYSTEM, "superseded: name_with_relation_word")
            } else {
                canonicalDao.update(row.copy(subject = name, updatedAt = now))
                // Skipped when there is no sync state store.
                syncStateDao?.upsertState(OnlineSyncState(row.id))
            }
        }
        // Second pass: circle pairings that duplicate an existing relation are retired in favour of it.
        val live = tidyPersonRelationsLive(personId)
        // Pairings kept so far; among duplicate pairings with no other match, the oldest by
        // createdAt then id stays.
        val kept = mutableListOf<CanonicalMemory>()
        for (row in live.filter { it.captureMethod == CaptureMethod.CIRCLE_PAIRING }
            .sortedWith(compareBy({ it.createdAt }, { it.id }))) {
            // A non-pairing relation with the same label wins over any kept pairing; the oldest,
            // with id breaking ties, keeps the choice stable.
            val canonical = live.filter {
                it.captureMethod != CaptureMethod.CIRCLE_PAIRING &&
                    RelationLabel.same(it.objectValue, row.objectValue)
            }.minWithOrNull(compareBy<CanonicalMemory> { it.createdAt }.thenBy { it.id })
                ?: kept.firstOrNull { RelationLabel.same(it.objectValue, row.objectValue) }
            if (canonical != null) {
                retire(row, canonical.id, now, Actor.SYSTEM, "superseded: duplicate_circle_relation")
            } else {
                kept.add(row)
            }
        }
    }

    private suspend fun tidyPersonRelationsLive(personId: String): List<CanonicalMemory> =
        canonicalDao.allNonDeleted().filter {
            it.personId == personId &&
                it.status == CanonicalStatus.ACTIVE &&
                it.type == MemoryType.RELATIONSHIP &&
                it.predicate == "family_relation"
        }

    internal suspend fun circleRowReplaced(
        ref: String,
        personId: String,
        relation: String,
    ): Boolean {
        val all = canonicalDao.allNonDeleted()
        // Any still-active row from this ref means it was not replaced.
        if (all.any {
                it.sourceConversationRef == ref && it.status == CanonicalStatus.ACTIVE
            }
        ) {
            return false
        }
        val superseded = all.any {
            it.sourceConversationRef == ref &&
                it.status == CanonicalStatus.SUPERSEDED &&
                RelationLabel.same(it.objectValue, relation)
        }
        if (!superseded) return false
        // Superseded subjects with the relation word split off yield the replacement names; empty
        // keys are dropped so they match nothing.
        val replacementNames = all
            .filter { it.sourceConversationRef == ref && it.status == CanonicalStatus.SUPERSEDED }
            .mapNotNull { old -> RelationWords.splitRelationWord(old.subject, relation)?.second }
            .map { PersonNameKey.of(it) }
            .filter { it.isNotEmpty() }
        // Replaced only if an active relation with this label exists for the person or for one of
        // those names.
        return all.any {
            it.status == CanonicalStatus.ACTIVE &&
                it.predicate == "family_relation" &&
                RelationLabel.same(it.objectValue, relation) &&
                (it.personId == personId ||
                    PersonNameKey.of(it.subject) in replacementNames)
        }
    }

}
