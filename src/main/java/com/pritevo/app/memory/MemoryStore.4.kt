package com.pritevo.app.memory

class MemoryStore(
    private val canonicalDao: CanonicalMemoryDao,
    private val hostName: () -> String,
) {
    // Outcome of the family-relation check: go on with a (possibly rewritten) input, or reject it.
    private sealed class RelationGuard {
        class Proceed(val input: MemoryCandidateInput) : RelationGuard()

        class Reject(val reason: String) : RelationGuard()
    }

    // True when the superseded target and, for a correction, the first contradicting active
    // memory are both active, non-sensitive, not family-entered, short or hidden memories.
    internal suspend fun shortTargetsOnly(
        supersedesId: String?,
        isCorrection: Boolean,
        subject: String?,
        predicate: String?,
        objectValue: String?,
    ): Boolean {
        fun ok(m: CanonicalMemory): Boolean {
            if (m.status != CanonicalStatus.ACTIVE) return false
            if (m.sensitivity == Sensitivity.SENSITIVE) return false
            if (MemoryPhrasing.isFamilyEntered(m.predicate)) return false
            val section = MemorySections.sectionOf(m)
            return section == MemorySection.SHORT || section == MemorySection.HIDDEN
        }

        if (supersedesId != null) {
            // A superseded id with no stored memory counts as failing, not as absent.
            val target = canonicalDao.findById(supersedesId) ?: return false
            if (!ok(target)) return false
        }
        // Non-corrections skip the contradiction scan, so hostName is never read on this path.
        if (!isCorrection) return true
        val name = hostName()
        val key = MemoryKey.of(subject, predicate, objectValue, name)
        // Only the first contradicting active memory is checked, so later contradictions never
        // block the result.
        val conflict = canonicalDao.allActive().firstOrNull { memory ->
            key.contradicts(MemoryKey.of(memory.subject, memory.predicate, memory.objectValue, name))
        }
        // No contradicting memory at all still counts as short-only.
        if (conflict != null && !ok(conflict)) return false
        return true
    }

    // A family relation whose subject is only a bare relation word must name the same relation
    // as its object and must not duplicate an active family relation; otherwise both slots are
    // normalised to that word.
    private suspend fun guardRelation(input: MemoryCandidateInput): RelationGuard {
        if (input.type != MemoryType.RELATIONSHIP || input.predicate != "family_relation") {
            return RelationGuard.Proceed(input)
        }
        // Subjects that are not a bare relation word pass through unchanged.
        val word = RelationWords.bareRelationWord(input.subject) ?: return RelationGuard.Proceed(input)
        if (!RelationWords.sameRelation(word, input.objectValue)) {
            return RelationGuard.Reject("relation_mismatch")
        }
        // A duplicate is any active family relation whose object, or whose bare-word subject,
        // names the same relation.
        val taken = canonicalDao.findActiveByPredicate("family_relation").any { memory ->
            RelationWords.sameRelation(memory.objectValue, word) ||
                (RelationWords.isBareRelationWord(memory.subject) &&
                    RelationWords.sameRelation(memory.subject, word))
        }
        if (taken) return RelationGuard.Reject("nameless_duplicate")
        // Normalising both slots to the word lets later duplicate checks match it through the
        // object.
        return RelationGuard.Proceed(input.copy(subject = word, objectValue = word))
    }

    // Returns the guarded input, or null after auditing the rejection.
    private suspend fun guardedOrNull(input: MemoryCandidateInput): MemoryCandidateInput? =
        when (val guard = guardRelation(input)) {
            is RelationGuard.Reject -> {
                // The audit line is "rejected: implausible_relation: <reason>", for example
                // "rejected: implausible_relation: nameless_duplicate".
                audit(
                    AuditAction.REJECTED_PROHIBITED,
                    "n/a",
                    "rejected: implausible_relation: ${guard.reason}",
                )
                null
            }
            is RelationGuard.Proceed -> guard.input
        }
}
