package com.pritevo.app.memory

class MemoryStore(
    private val db: NareaDatabase,
    private val rawEventDao: RawEventDao,
    private val canonicalDao: CanonicalMemoryDao,
    private val reviewDao: ReviewDao,
    private val cardDao: CardDao,
    private val relationDao: RelationDao,
    private val rosterSource: () -> List<SavedCard>,
    private val hostName: () -> String,
) {
    /** Returns an active memory that already holds this fact, or null. */
    private suspend fun alreadyStored(
        subject: String,
        predicate: String,
        objectValue: String,
        // null skips the paraphrase check; an exact (subject, predicate, value)
        // match still dedupes.
        probe: DuplicateProbe? = null,
    ): CanonicalMemory? {
        // exact (subject, predicate, value) match. SHORT: the same fact at
        // another event date is another event, not a duplicate.
        val exact = PersonNameKey.of(subject).takeIf { it.isNotEmpty() }?.let { key ->
            canonicalDao.findActiveByPredicate(predicate).firstOrNull { existing ->
                !(probe != null &&
                    MemorySections.sectionOf(probe.type, predicate, probe.stability) ==
                    MemorySection.SHORT && existing.eventDate != probe.eventDate) &&
                    PersonNameKey.of(existing.subject) == key &&
                    // Relations compare by label; other predicates match by
                    // value, ignoring case and surrounding whitespace.
                    if (predicate == "family_relation") {
                        // Relation labels go through RelationLabel.same rather than a raw string
                        // compare.
                        RelationLabel.same(existing.objectValue, objectValue)
                    } else {
                        // E.g. " Paris" and "paris" count as the same value.
                        existing.objectValue.trim().equals(objectValue.trim(), ignoreCase = true)
                    }
            }
        }
        // An exact match returns first, so the full active-memory scan runs only without one.
        if (exact != null) return exact
        // Paraphrase check, only when a probe is given.
        if (probe == null) return null
        return sameFactInOtherWords(subject = subject, predicate = predicate, probe = probe)
    }

    /** Sections checked for paraphrase duplicates: ABOUT and SHORT. */
    private fun nettable(section: MemorySection) =
        section == MemorySection.ABOUT || section == MemorySection.SHORT

    /** Same-fact-in-other-words: an active memory of the same section (same
     *  event date for SHORT), the same subject, and the paraphrase test with
     *  the probe as anchor. Sensitive probes and memories never match. */
    private suspend fun sameFactInOtherWords(
        subject: String,
        predicate: String,
        probe: DuplicateProbe,
    ): CanonicalMemory? {
        // A blank probe text gives no paraphrase match, leaving only the exact check.
        if (probe.sensitivity == Sensitivity.SENSITIVE || probe.text.isBlank()) return null
        val section = MemorySections.sectionOf(probe.type, predicate, probe.stability)
        if (!nettable(section)) return null
        // Read once per call, so every row's subject key uses the same host name.
        val name = hostName()
        val key = MemoryKey.subject(subject, name)
        // Counted once for the probe; each candidate's summary is counted against it.
        val probeMeaningful = MemoryDuplicates.meaningfulCount(probe.text)
        return canonicalDao.allActive().firstOrNull { existing ->
            existing.sensitivity != Sensitivity.SENSITIVE &&
                MemorySections.sectionOf(existing) == section &&
                !(section == MemorySection.SHORT &&
                    existing.eventDate != probe.eventDate) &&
                MemoryKey.subject(existing.subject, name) == key &&
                MemoryDuplicates.isDuplicate(existing.summary, probe.text) &&
                // Only match an existing row at least as full as the probe.
                MemoryDuplicates.meaningfulCount(existing.summary) >= probeMeaningful
        }
    }

    /**
     * When a fresh ABOUT/SHORT fact paraphrases active memories that it is
     * fuller than, those older rows are retired as `superseded` with the fresh
     * row as replacement. Returns the surviving row (`fresh`, or `fresh` with
     * an earlier createdAt for SHORT facts).
     */
    private suspend fun supersedeShorterDuplicates(
        fresh: CanonicalMemory,
        now: Long,
        actor: Actor,
    ): CanonicalMemory {
        if (fresh.sensitivity == Sensitivity.SENSITIVE) return fresh
        val section = MemorySections.sectionOf(fresh)
        if (!nettable(section)) return fresh
        val name = hostName()
        val key = MemoryKey.subject(fresh.subject, name)
        // The fresh row is already active, so its own id is excluded or it would match itself.
        val paraphrases = canonicalDao.allActive().filter { existing ->
            existing.id != fresh.id &&
                existing.sensitivity != Sensitivity.SENSITIVE &&
                MemorySections.sectionOf(existing) == section &&
                !(section == MemorySection.SHORT &&
                    existing.eventDate != fresh.eventDate) &&
                MemoryKey.subject(existing.subject, name) == key &&
                MemoryDuplicates.isDuplicate(existing.summary, fresh.summary) &&
                // Only retire rows the fresh one is fuller than.
                MemoryDuplicates.fuller(existing, fresh).id == fresh.id
        }
        if (paraphrases.isEmpty()) return fresh
        paraphrases.forEach {
            // Each retired row names the fresh row's id as its replacement; this runs before any
            // createdAt change.
            retire(it, fresh.id, now, actor, reason = "superseded: fuller_duplicate")
        }
        // A SHORT fact keeps the earliest createdAt among the paraphrases it
        // replaces.
        if (section != MemorySection.SHORT) return fresh
        val originalAt = paraphrases.minOf { it.createdAt }
        // No write when the fresh row is already no later than every row it replaced.
        if (fresh.createdAt <= originalAt) return fresh
        // Moves the fresh row back to the earliest retired createdAt and saves it; e.g. fresh at
        // 500 with paraphrases at 200 and 300 becomes 200.
        val anchored = fresh.copy(createdAt = originalAt)
        canonicalDao.update(anchored)
        return anchored
    }

}
