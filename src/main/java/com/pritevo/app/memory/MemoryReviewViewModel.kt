package com.pritevo.app.memory

import java.util.Locale

class MemoryReviewViewModel(
    private val canonicalDao: CanonicalMemoryDao,
    private val candidateDao: MemoryCandidateDao,
    private val personDao: PersonDao,
    private val commitmentDao: CommitmentDao,
    private val store: MemoryStore,
    /**
     * Used by [confirmNewlyLearned] to queue the freshly-confirmed memory
     * for online sync. Optional.
     */
    private val onlineSync: OnlineMemorySync? = null,
    /**
     * Inputs to [MemoryConsent.shownAsOn]/the toggles. The reader defaults to
     * the static [MemoryConsent] holder; the writer defaults to a no-op.
     */
    private val consentChoice: () -> MemoryConsent.Choice = { MemoryConsent.current() },
    private val setConsent: (MemoryConsent.Choice) -> Unit = { },
    /** Injectable clock. */
    private val clock: () -> Long = { System.currentTimeMillis() },
    /**
     * Shared with the cleanup. Supplies the expiry cutoff, the classified
     * short-lived ids and the given-up ids. Null means a cutoff of 0.
     */
    private val cleanupState: CleanupState? = null,
) {
    /**
     * Load the full review state as a snapshot. All values are already
     * filtered and phrased so the Compose layer never has to touch raw strings.
     */
    suspend fun loadState(): MemoryReviewState {
        // Active canonical rows are the source for every read section.
        val allCanonical = canonicalDao.allNonDeleted()
            .filter { it.status == CanonicalStatus.ACTIVE }

        // People: render canonical relationship memories as the people layer.
        val people = allCanonical
            .filter { it.namespace == "personal.relationships" }
            .map { memory ->
                val person = memory.personId?.let { personDao.findById(it) }
                // A category read from the relation word wins unless it is OVERIG. After that
                // comes the linked person's stored category, then OVERIG.
                val category = RelationWords.categoryFor(memory.objectValue)
                    .takeIf { it != RelationCategory.OVERIG }
                    ?: person?.relationCategory
                    ?: RelationCategory.OVERIG
                // Without a person row, the memory id serves as the key, so unlinked relations
                // still get one.
                val personKey = person?.id ?: memory.id
                RelationEntry(
                    personKey,
                    memory.id,
                    (person?.displayName ?: memory.subject)
                        .replaceFirstChar { it.uppercase(Locale.ROOT) },
                    category,
                    memory.objectValue,
                )
            }
            .sortedBy { it.name.lowercase() }

        // Reminders on track: open commitments.
        val openCommitments = commitmentDao.openOnes().map { c ->
            val label = c.dueAt?.let {
                // Labels use Amsterdam local time in ISO-8601 form, so zero seconds are left out
                // of the text.
                java.time.Instant.ofEpochMilli(it)
                    .atZone(java.time.ZoneId.of("Europe/Amsterdam"))
                    .toLocalDateTime().toString()
            }
            CommitmentEntry(
                c.id,
                c.description,
                label,
                c.kind,
            )
        }

        // Active rows grouped by review section.
        val grouped = allCanonical.groupBy { MemorySections.sectionOf(it) }
        // Read the clock once so every age check and cutoff in this snapshot uses the same
        // instant.
        val now = clock()
        // Expiry cutoff: the cleanup's last cutoff, or now if it has none yet;
        // without cleanup state the cutoff is 0.
        val windowStart = if (cleanupState != null) cleanupState.cutoff() ?: now else 0L
        val classifiedShort = cleanupState?.classifiedShort() ?: emptySet()
        // Entries the cleanup already gave up on.
        val givenUp = cleanupState?.let { MemoryCleanupV1.givenUpIds(it) }
            ?: emptySet()
        // Short-lived rows past their retention window drop out once the
        // cleanup may expire them.
        val shortOfKind = grouped[MemorySection.SHORT].orEmpty().filter { m ->
            val retentionWindow = retentionWindowDays(m)
            // A row drops out only when all three hold. Rows without a retention window are always
            // kept, and age must exceed the window. With a 7-day window, a row aged 7 days stays
            // and one aged 8 days goes only if mayExpire agrees.
            val dropped = retentionWindow != null &&
                ageInDays(m, now) > retentionWindow &&
                MemoryCleanupV1.mayExpire(m, classifiedShort, windowStart, givenUp)
            !dropped
        }
        // Recent row: newest first, one entry per distinct line.
        val shortCommitments = lines(shortOfKind.sortedByDescending { it.createdAt })
            .map { (m, line) ->
                ShortEntry(m.copy(objectValue = line), MemoryDates.formatDayMonth(m.createdAt))
            }

        // "Data": dated memories, nearest upcoming first, undated last.
        val today = MemoryDates.today(now)
        val dates = lines(grouped[MemorySection.DATES].orEmpty())
            .map { (m, line) ->
                val day = m.recurringMonthDay?.let(MemoryDates::parseMonthDay)
                // Undated rows carry a null day and sort after every dated one via Int.MAX_VALUE.
                Triple(m.copy(objectValue = line), day, MemoryPhrasing.isFamilyEntered(m.predicate))
            }
            .sortedBy { (_, day, _) ->
                day?.let { MemoryDates.daysUntilNext(it, today) } ?: Int.MAX_VALUE
            }
            .map { (m, day, family) ->
                DateEntry(m, day?.let { MemoryDates.formatMonthDay(it) } ?: "", family)
            }

        // "Wat ik over je onthoud". Includes family-entered.
        val about = lines(grouped[MemorySection.ABOUT].orEmpty())
            .map { (m, line) ->
                AboutEntry(m.copy(objectValue = line), MemoryPhrasing.isFamilyEntered(m.predicate))
            }

        // Family facts: `familie_feit` rows from the relations section.
        val relations = lines(grouped[MemorySection.RELATIONS].orEmpty()
            .filter { it.predicate == "familie_feit" })
            .map { (m, line) -> m.copy(objectValue = line) }

        // Waiting: every open candidate.
        val pendingConfirms = candidateDao.openCandidates().map { c ->
            ConfirmEntry(c, candidateText(c))
        }

        // Arguments are positional, so their order must match the MemoryReviewState constructor.
        return MemoryReviewState(
            shortCommitments,
            openCommitments,
            pendingConfirms,
            people,
            relations,
            dates,
            about,
            MemoryConsent.shownAsOn(consentChoice()),
        )
    }

    /** Delete a single canonical memory (soft delete). */
    suspend fun deleteMemory(memoryId: String) {
        // Soft delete marks the row deleted, and allNonDeleted no longer returns it on the next
        // load.
        store.forgetItem(
            memoryId = memoryId,
            reason = "host_deleted_via_review_screen",
            tombstone = true,
        )
    }

    /** Cancel a pending commitment. */
    suspend fun cancelCommitment(commitmentId: String) {
        commitmentDao.updateState(commitmentId, CommitmentState.CANCELLED,
            java.lang.System.currentTimeMillis())
    }

    /**
     * Promote a candidate into a canonical memory after the host confirms
     * it on the screen.
     */
    suspend fun confirmNewlyLearned(candidateId: String) {
        // Queue the freshly-promoted memory for online sync.
        val result = store.confirmCandidate(candidateId)
        // Only a StoredSilently outcome is queued for sync, and nothing is queued when onlineSync
        // is null.
        if (result is IngestResult.StoredSilently) {
            onlineSync?.enqueue(result.memory.id)
        }
    }

    /** Reject a candidate. */
    suspend fun rejectNewlyLearned(candidateId: String) {
        store.rejectCandidate(candidateId, reason = "host_rejected_via_review_screen")
    }

    /** Disable memory entirely. */
    suspend fun disableMemoryEntirely() {
        // Consent is written first, so it already reads OFF even if disabling retrieval throws.
        setConsent(MemoryConsent.Choice.OFF)
        store.disableAllRetrieval(reason = "host toggled memory off in review screen")
    }

    suspend fun enableMemory() {
        // As with disabling, the ON choice is stored before retrieval is re-enabled.
        setConsent(MemoryConsent.Choice.ON)
        store.enableAllRetrieval()
    }

    /**
     * Distinct visible lines from canonical rows, deduplicated by
     * [MemoryPhrasing.foldKey]. Each line comes from [MemoryPhrasing.screenText];
     * returned pairs keep the source row next to its display line.
     */
    private fun lines(memories: List<CanonicalMemory>): List<Pair<CanonicalMemory, String>> =
        buildList<Pair<CanonicalMemory, String>> {
            // The first row for each fold key wins, so callers decide which row survives by the
            // input order. The short-lived list is sorted newest first, so its newest duplicate is
            // kept.
            val seen = LinkedHashSet<String>()
            for (m in memories) {
                // Rows with no screen text are left out entirely and do not claim their fold key.
                val line = MemoryPhrasing.screenText(m) ?: continue
                if (seen.add(MemoryPhrasing.foldKey(line))) add(m to line)
            }
        }

    /** The waiting card's sentence. */
    private fun candidateText(c: MemoryCandidate): String {
        // A non-blank display text wins.
        c.displayText?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
        // Fall back from the display text to phrasing built from the proposed triple, and then to
        // the source text.
        return MemoryPhrasing.readable(
            MemoryPhrasing.Row(
                type = c.type.name,
                subject = c.proposedSubject,
                predicate = c.proposedPredicate,
                objectValue = c.proposedObject,
            ))
            // Nothing readable: fall back to the raw source text.
            ?: c.sourceText
    }

    // Derived from the injected clock, so date ordering follows the same time source as the age
    // checks.
    private fun getToday() = MemoryDates.today(clock())
}
