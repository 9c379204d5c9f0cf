package com.pritevo.app.memory

/**
 * EN: The owner of canonical-memory mutations. [MemoryCandidate] is the proposal buffer; its
 * settled rows are emptied here.
 *
 * NL: De eigenaar van canonical-memory-mutaties. [MemoryCandidate] is de voorstelbuffer; de
 * afgehandelde rijen daarvan worden hier geleegd.
 */
class MemoryStore(
    private val canonicalDao: CanonicalMemoryDao,
    private val audit: AuditLog,
    private val candidateDao: MemoryCandidateDao,
    private val refineAttemptDao: MemoryRefineAttemptDao,
    private val redaction: RedactionEngine,
    private val backendCapable: Boolean = false,
    private val personDao: PersonDao,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val sensitiveVault: SensitiveVaultWriter? = null,
    private val syncStateDao: OnlineSyncStateDao? = null,
) {
    /**
     * EN: Marks a candidate with its final status, then wipes its verbatim columns.
     *
     * NL: Geeft een kandidaat zijn eindstatus en wist daarna de letterlijke kolommen.
     */
    private suspend fun settleCandidate(id: String, status: CandidateStatus) {
        // The final status is written before the verbatim columns are emptied, in that order.
        candidateDao.updateStatus(id, status)
        candidateDao.emptyContent(id)
    }

    /** EN: Forgets one memory item by id only.

    When [tombstone] is set and the row came from a birthday source, its source key is
    tombstoned first so the source does not bring it back.
    NL: Vergeet één geheugenitem uitsluitend op id.
    Staat [tombstone] aan en kwam de rij uit een verjaardagsbron, dan wordt de bronsleutel
    eerst grafgesteld, zodat de bron hem niet terugbrengt. */
    suspend fun forgetItem(
        memoryId: String,
        reason: String,
        actor: Actor = Actor.HOST,
        tombstone: Boolean = false,
    ) {
        // The row is read before the wipe so its person id and source key still come from the row
        // as stored.
        val row = canonicalDao.findById(memoryId)
        val subject = row?.personId
        // An unknown id gives a null row, so no tombstone is added, but the wipe and audit below
        // still run.
        if (tombstone && row != null) {
            val reference = BirthdaySync.sourceKeyOf(row)
            // Rows that BirthdaySync gives no source key for are never tombstoned, even when
            // tombstone is true.
            if (reference != null) sourceTombstones.add(reference)
        }
        canonicalDao.wipe(memoryId, clock())
        // Prune the linked person when nothing else references it any more.
        if (subject != null) personDao.deleteIfUnreferenced(subject)
        audit(AuditAction.FORGOTTEN, memoryId, reason, actor)
        // Reset the row's sync state (skipped when there is no sync store).
        syncStateDao?.upsertState(OnlineSyncState(memoryId))
    }

    /**
     * EN: All active rows that were written from a birthday source.
     *
     * NL: Alle actieve rijen die uit een verjaardagsbron zijn geschreven.
     */
    internal suspend fun activeSourceRows(): List<CanonicalMemory> =
        canonicalDao.allActive().filter(BirthdaySync::isSourceRow)

    /**
     * EN: Stores one birthday from the calendar source at confirmation level C1, unless the
     * person already has one on the same day or one without a source key.
     *
     * NL: Bewaart een verjaardag uit de agendabron op bevestigingsniveau C1, tenzij de persoon
     * er al een heeft op dezelfde dag of een zonder bronsleutel.
     */
    internal suspend fun storeSourceBirthday(
        name: String,
        monthDay: String,
        sourceKey: String,
    ) {
        if (ProhibitedDataFilter.detect(name)) return // prohibited data never becomes memory
        val key = PersonNameKey.of(name)
        // Only active rows are checked, so a wiped birthday does not block a new one for the same
        // person.
        val active = canonicalDao.findActiveByPredicate("verjaardag")
        // Names are compared by PersonNameKey, not as raw strings, so different spellings with the
        // same key count as one person.
        val sameName = active.filter { PersonNameKey.of(it.subject) == key }

        // Nothing new when the same day is already known, or when a value without a source
        // key (not from a source) exists for this person.
        val alreadyKnown = sameName.any {
            it.recurringMonthDay == monthDay ||
                BirthdaySync.sourceKeyOf(it) == null
        }
        if (alreadyKnown) return

        val input = MemoryCandidateInput(
            origin = "calendar_birthdays", type = MemoryType.LONG_TERM_DATE, subject = name,
            predicate = "verjaardag", objectValue = name,
            summary = birthdaySummary(name, monthDay),
            method = CaptureMethod.EXPLICIT_STATEMENT, confidence = 1.0,
            sensitivity = Sensitivity.NORMAL, stability = Stability.LIKELY_STABLE,
            retrievability = 0.8, leavesDevice = false,
            recurringMonthDay = monthDay, spokenName = name,
            sourceKeys = listOf(sourceKey),
        )
        // Stored at C1 with Actor.SYSTEM, not the host.
        val memory = writeNewCanonical(input, ConfirmationLevel.C1, clock(), Actor.SYSTEM)
        // Sync state is created for the new id only when a sync store is present.
        syncStateDao?.upsertState(OnlineSyncState(memory.id))
    }

}
