package com.pritevo.app.memory

class MemoryStore(
    private val canonicalDao: CanonicalMemoryDao,
    private val episodeDao: EpisodeDao,
    private val proposalDao: MemoryProposalDao,
    private val auditDao: MemoryAuditDao,
    private val personDao: PersonDao,
    private val planDao: TwentyFourHourPlanDao,
    private val syncStateDao: OnlineSyncStateDao? = null,
) {

    /**
     * Both a name and a relation are required, even when a previous name is given. Only the first
     * matching active row is superseded.
     */
    private suspend fun renameIfRespelled(fact: PersonFact, now: Long) {
        val newName = fact.name ?: return
        val relation = fact.relation?.lowercase() ?: return
        val actives = canonicalDao.findActiveByPredicate("family_relation")
        val wantedOld = fact.previousName?.trim()?.takeIf { !it.isNullOrEmpty() }
        // A named correction matches the previous name exactly or by name key. Without a previous
        // name, only a recent row (at most 30 minutes old) with the same relation label and a
        // subject one or two edits away counts as a misspelling of the same name.
        val old = actives.firstOrNull { m ->
            if (m.subject.equals(newName, true)) return@firstOrNull false
            if (wantedOld != null) {
                m.subject.equals(wantedOld, true) ||
                    PersonNameKey.sameName(m.subject.lowercase(), wantedOld.lowercase())
            } else {
                RelationLabel.same(m.objectValue, relation) &&
                    now - m.createdAt <= 1_800_000L &&
                    editDistance(m.subject.lowercase(), newName.lowercase()) in 1..2
            }
        } ?: return
        canonicalDao.update(
            old.copy(
                status = CanonicalStatus.SUPERSEDED,
                updatedAt = now,
                lastAccessedAt = now,
            )
        )
        audit(
            action = AuditAction.SUPERSEDED,
            memoryId = old.id,
            reason = "superseded: spelling_correction",
            actor = Actor.HOST,
        )
        // Queues the superseded row for online sync. Without a sync DAO nothing is queued.
        syncStateDao?.upsertState(OnlineSyncState(old.id))
        // Correct the display name on the person row too.
        old.personId?.let { pid ->
            personDao.findById(pid)?.let { p ->
                personDao.update(
                    p.copy(
                        name = newName,
                        foldName = newName.lowercase(),
                        updatedAt = now,
                    )
                )
            }
        }
    }

    /**
     * Levenshtein distance kept in one row of length b.length + 1. For example, "anna" and "ana"
     * give 1, and "jan" and "jon" give 1.
     */
    private fun editDistance(a: String, b: String): Int {
        val dp = IntArray(b.length + 1) { it }
        for (i in 1..a.length) {
            // prev holds the diagonal value from the previous row before dp[0] is overwritten.
            var prev = dp[0]
            dp[0] = i
            for (j in 1..b.length) {
                val tmp = dp[j]
                val cost = if (a[i - 1] == b[j - 1]) 0 else 1
                // The three terms are deletion, insertion, and substitution or match.
                dp[j] = minOf(dp[j] + 1, dp[j - 1] + 1, prev + cost)
                prev = tmp
            }
        }
        return dp[b.length]
    }

    /**
     * Maps [label] via [RelationWords] to a [RelationCategory] and stores it on the person.
     * Without [force], only a person whose category is still [RelationCategory.OVERIG] is updated.
     */
    private suspend fun refineCategory(personId: String?, label: String, now: Long, force: Boolean = false) {
        personId ?: return
        val person = personDao.findById(personId) ?: return
        val mapped = RelationWords.categoryFor(label)
        if (mapped == RelationCategory.OVERIG) return // geen herkend trefwoord: roll blijft ongewijzigd
        if (person.relationCategory == mapped) return
        // An already set category is only overwritten when forced.
        val verwerpen = person.relationCategory != RelationCategory.OVERIG
        if (!force && verwerpen) return
        personDao.update(person.copy(relationCategory = mapped, updatedAt = now))
    }
}
