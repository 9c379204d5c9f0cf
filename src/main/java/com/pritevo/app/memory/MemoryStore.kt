package com.pritevo.app.memory

import java.security.MessageDigest
import java.util.UUID

/** Predicaat voor samengevatte familierelaties. */
const val FAMILY_RELATION = "family_relation"

/** Predicaat van een door het gezin zelf gezegd feit over de familie. */
const val FAMILY_FACT = "familie_feit"

/** Predicaat van een verjaardagsherinnering. */
const val SOURCE_BIRTHDAY = "verjaardag"

/** Secties waarvan de feiten bij extractie als bekend worden meegenomen. */
internal val EXTRACTION_SECTIONS = setOf(MemorySection.ABOUT, MemorySection.DATES, MemorySection.RELATIONS)

/** Toegestane vorm van een fact-id: 1 tot 64 tekens uit [A-Za-z0-9_.:-]. */
internal val KNOWN_FACT_ID = Regex("^[A-Za-z0-9_.:-]{1,64}$")
private const val POLICY_VERSION = "memory-platform-v1"

/** Hoe lang een voorgestelde herinnering onbeslist mag blijven staan voor ze verloopt (14 dagen). */
internal const val CANDIDATE_TTL_MILLIS = 14L * 24 * 60 * 60 * 1000

/** Sleutel die een feit identificeert: type, subject, predicaat en object. */
internal fun MemoryCandidate.factKey() = listOf(type.name, proposedSubject, proposedPredicate, proposedObject)

/** Of twee kandidaten hetzelfde feit beschrijven. */
internal fun MemoryCandidate.sameFactAs(other: MemoryCandidate) = factKey() == other.factKey()

/**
 * Stores memory candidates and canonical memories. Every ingest runs the
 * prohibited-data filter first and rejects anything it flags before any
 * other check or write.
 *
 * EN: The owner of canonical-memory mutations. [MemoryCandidate] is the proposal buffer; its
 * settled rows are emptied here.
 *
 * NL: De eigenaar van canonical-memory-mutaties. [MemoryCandidate] is de voorstelbuffer; de
 * afgehandelde rijen daarvan worden hier geleegd. Opslag van canonieke herinneringen: bijwerken,
 * vergeten en retrieval aan- of uitzetten.
 */
class MemoryStore(
    private val canonicalDao: CanonicalMemoryDao,
    private val candidateDao: MemoryCandidateDao,
    private val personDao: PersonDao,
    private val auditDao: MemoryAuditDao,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val embedder: ((String) -> List<Float>?)? = null,
    private val hostName: () -> String = { "" },
    private val syncStateDao: OnlineSyncStateDao? = null,
    /**
     * Returns the Start Journal sections (section -> section text). Candidates
     * for facts a section already records are skipped; relationship
     * candidates are exempt.
     */
    private val startJournalSections: (suspend () -> Map<String, String>)? = null,
    /**
     * Injectable so tests can supply their own consent choice. consent is a function so each new
     * row uses the choice in force at the moment it is written.
     */
    private val consent: () -> MemoryConsent.Choice = { MemoryConsent.current() },
    /** Source tombstone store; defaults to the process-shared one. */
    private val tombstones: () -> TombstoneStore = { SourceTombstones.current },
) {

    // The provider is called on every access, so a replaced shared store is seen without
    // rebuilding this class.
    internal val sourceTombstones: TombstoneStore
        get() = tombstones()

    /** Unverified conversational mention -> candidate only. */
    suspend fun ingest(heard: MemoryCandidateInput): IngestResult {
        // Every later step sees and stores the canonical subject.
        val normalizedCandidate = heard.copy(subject = canonicalName(heard.subject))

        if (ProhibitedDataFilter.detect(normalizedCandidate.sourceText)) {
            // The audit note records only the rejection category, never the flagged source text.
            audit(AuditAction.REJECTED_PROHIBITED, memoryId = "n/a", reason = "prohibited data pattern in source text")
            return IngestResult.Rejected("prohibited_data")
        }
        // The comparison is strict, so a confidence of exactly 0.70 passes and 0.69 is rejected.
        // Unlike the other rejections here, this one writes no audit entry.
        if (normalizedCandidate.confidence < 0.7) {
            return IngestResult.Rejected("confidence_below_0.70")
        }

        // A fact the user already recorded in the Start Journal is known
        // knowledge and is never re-asked as a candidate. A failing lookup
        // counts as "not known". Relationship candidates never skip this way.
        if (normalizedCandidate.type != MemoryType.RELATIONSHIP) {
            startJournalSections?.let { sections ->
                val alreadyKnown = runCatching {
                    StartJournalFacts.alreadyKnows(sections(), normalizedCandidate.objectValue)
                }.getOrDefault(false)
                if (alreadyKnown) return IngestResult.Rejected("already_in_start_journal")
            }
        }

        // Invented-relation guard: a relationship candidate whose relation
        // predicate is not a known one never enters the system.
        if (normalizedCandidate.type == MemoryType.RELATIONSHIP) {
            if (!RelationLabel.isKnownRelationPredicate(normalizedCandidate.predicate)) {
                audit(
                    AuditAction.REJECTED_PROHIBITED,
                    memoryId = "n/a",
                    reason = "rejected: invented_relation_predicate",
                )
                return IngestResult.Rejected("unknown_relation_predicate")
            }
            // Implausible family_relation values are rejected before any write.
            if (normalizedCandidate.predicate == "family_relation" &&
                !RelationLabel.isPlausible(normalizedCandidate.objectValue)
            ) {
                audit(
                    AuditAction.REJECTED_PROHIBITED,
                    memoryId = "n/a",
                    reason = "rejected: implausible_relation",
                )
                return IngestResult.Rejected("implausible_relation")
            }
        }

        val confirmationLevel = confirmationLevelFor(
            normalizedCandidate.type,
            normalizedCandidate.predicate,
        )
        // The clock is read once, after every rejection path, and that single timestamp goes to
        // the guarded ingest.
        val now = clock()

        // A null from this guard is reported under the same reason as the family_relation check,
        // so callers cannot tell the two apart.
        val guarded = guardedOrNull(normalizedCandidate)
            ?: return IngestResult.Rejected("implausible_relation")
        return ingestGuarded(guarded, confirmationLevel, now)
    }


    // Checks for an already stored memory or an open duplicate candidate, then either writes the
    // input directly or keeps it as a candidate awaiting confirmation.
    private suspend fun ingestGuarded(
        input: MemoryCandidateInput,
        level: ConfirmationLevel,
        now: Long,
    ): IngestResult {
        val probe = DuplicateProbe(
            input.type, input.stability, input.sourceText,
            input.sensitivity, input.eventDate
        )
        // A matching stored memory counts as already written, unless it is the one being superseded.
        alreadyStored(input.subject, input.predicate, input.objectValue, probe)
            ?.takeIf { it.id != input.supersedesMemoryId }
            ?.let { return IngestResult.StoredSilently(it) }
        // The confidence floor is checked only after the stored-memory lookup, so a low-confidence
        // input that matches an existing memory still returns StoredSilently instead of Rejected.
        if (input.confidence < 0.85) return IngestResult.Rejected("confidence_below_0.85")
        // An open duplicate is reused rather than inserted again. A supersede target is copied
        // onto it only when it has none, so the first recorded target is kept.
        candidateDao.findOpenDuplicate(input.type, input.subject, input.predicate, input.objectValue)
            ?.let { existing ->
                var updated = existing
                if (input.supersedesMemoryId != null && existing.supersedesMemoryId == null) {
                    candidateDao.setSupersedes(existing.id, input.supersedesMemoryId)
                    updated = existing.copy(supersedesMemoryId = input.supersedesMemoryId)
                }
                // PENDING candidates stay kept; any other open status is reported as awaiting
                // confirmation.
                return if (updated.status == CandidateStatus.PENDING)
                    IngestResult.KeptAsCandidate(updated)
                else IngestResult.AwaitingConfirmation(updated)
            }

        // True only for non-sensitive memories in the SHORT or HIDDEN sections.
        val sportRestricted = input.sensitivity != Sensitivity.SENSITIVE &&
            MemorySections.sectionOf(input.type, input.predicate, input.stability) in
                setOf(MemorySection.SHORT, MemorySection.HIDDEN)

        val coldSwap = input.supersedesMemoryId != null

        val safeSwap = sportRestricted &&
            shortTargetsOnly(
                input.supersedesMemoryId,
                input.isCorrection,
                input.subject,
                input.predicate,
                input.objectValue
            )

        // A replacement that the short-only guard does not clear needs confirmation.
        if (coldSwap && !safeSwap) {
            val candidate = buildCandidate(input, level, CandidateStatus.AWAITING_CONFIRMATION, now)
            candidateDao.insert(candidate)
            return IngestResult.AwaitingConfirmation(candidate)
        }

        // Explicit, confident, non-sensitive relationship statements at C2 are written right away.
        if (input.type == MemoryType.RELATIONSHIP &&
            input.captureMethod == CaptureMethod.EXPLICIT_STATEMENT &&
            level == ConfirmationLevel.C2 &&
            input.confidence >= 0.90 &&
            input.sensitivity != Sensitivity.SENSITIVE
        ) {
            val result = writeOrDetectContradiction(input, level, now, Actor.HOST)
            // Sync state and category refinement follow only a silent store; any other result is
            // returned untouched.
            if (result is IngestResult.StoredSilently) {
                syncStateDao?.upsertState(OnlineSyncState(result.memory.id))
                refineCategory(result.memory.personId, input.objectValue, now)
                return result
            }
            return result
        }

        val section = MemorySections.sectionOf(input.type, input.predicate, input.stability)
        val proactiveAllowed = section == MemorySection.SHORT || section == MemorySection.HIDDEN

        // Decides whether the user has to confirm before the memory is written.
        val mustAsk = if (proactiveAllowed) {
            when {
                input.sensitivity == Sensitivity.SENSITIVE -> true // sensitive short memories are always confirmed
                // A non-null supersede id reaching here has already passed the short-only guard,
                // because otherwise the method returned at the replacement check.
                !input.isCorrection || input.supersedesMemoryId != null -> false
                // a correction is confirmed unless the short-only guard clears it
                else -> !shortTargetsOnly(null, true, input.subject, input.predicate, input.objectValue)
            }
        } else {
            // Outside SHORT and HIDDEN, a direct write needs confidence of at least 0.95, no
            // inference, a level other than C2 or C3, and non-sensitive input. For example, 0.94
            // always asks.
            input.confidence < 0.95 ||
                input.captureMethod == CaptureMethod.INFERRED ||
                level == ConfirmationLevel.C2 ||
                level == ConfirmationLevel.C3 ||
                input.sensitivity == Sensitivity.SENSITIVE
        }

        if (!mustAsk) return writeOrDetectContradiction(input, level, now)

        val candidate = buildCandidate(input, level, CandidateStatus.AWAITING_CONFIRMATION, now)
        candidateDao.insert(candidate)
        return IngestResult.AwaitingConfirmation(candidate)
    }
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
        subject: String,
        predicate: String,
        objectValue: String,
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
    // ── 候选记忆 ──

    private suspend fun supersedeNamelessRows(input: MemoryCandidateInput, now: Long, actor: Actor) {
        if (input.type != MemoryType.RELATIONSHIP || input.predicate != "family_relation") return
        if (RelationWords.isBareRelationWord(input.subject)) return // 只有带名字的输入才超越无名行

        val active = canonicalDao.findActiveByPredicate("family_relation")
        // Only rows whose subject is a bare relation word and whose relation matches the input are
        // stale. Rows that already carry a name are never superseded here.
        val stale = active.filter {
            RelationWords.isBareRelationWord(it.subject) && RelationWords.sameRelation(it.objectValue, input.objectValue)
        }
        for (old in stale) {
            // The row is kept and marked SUPERSEDED rather than deleted. validUntil and
            // updatedAt share the caller's timestamp.
            canonicalDao.update(
                old.copy(
                    status = CanonicalStatus.SUPERSEDED,
                    validUntil = now,
                    updatedAt = now,
                )
            )
            audit(AuditAction.SUPERSEDED, old.id, "superseded: named_relation", actor)
            // 为被超越的记忆写入默认同步状态
            syncStateDao?.upsertState(OnlineSyncState(old.id))
        }
    }

    // Each call makes a fresh random id, so the same input twice yields two separate candidates.
    // Expiry is always createdAt plus CANDIDATE_TTL_MILLIS.
    private fun buildCandidate(
        input: MemoryCandidateInput,
        level: ConfirmationLevel,
        status: CandidateStatus,
        now: Long,
    ) = MemoryCandidate(
        id = "mc_${UUID.randomUUID()}",
        conversationRef = input.conversationRef,
        type = input.type,
        proposedSubject = input.subject,
        proposedPredicate = input.predicate,
        proposedObject = input.objectValue,
        sourceText = input.sourceText,
        captureMethod = input.captureMethod,
        confidence = input.confidence,
        sensitivity = input.sensitivity,
        stability = input.stability,
        futureUtility = input.futureUtility,
        confirmationLevel = level,
        isCorrection = input.isCorrection,
        status = status,
        createdAt = now,
        expiresAt = now + CANDIDATE_TTL_MILLIS,
        eventDate = input.eventDate,
        recurringMonthDay = input.recurringMonthDay,
        relationCategoryHint = input.relationCategoryHint,
        displayText = input.displayText,
        supersedesMemoryId = input.supersedesMemoryId,
    )

    private fun confirmationLevelFor(type: MemoryType, predicate: String): ConfirmationLevel =
        when {
            // The emergency_contact check comes before the type check, so such a fact gets C3 even
            // when its type is RELATIONSHIP.
            predicate == "emergency_contact" -> ConfirmationLevel.C3
            type == MemoryType.RELATIONSHIP -> ConfirmationLevel.C2
            else -> ConfirmationLevel.C1
        }

    // ── 审计 ──

    private fun hash(text: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(text.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    // at comes from the injected clock, not from the caller's time, so it can differ from
    // the timestamp of the change being audited.
    internal suspend fun audit(
        action: AuditAction, memoryId: String, reason: String, actor: Actor = Actor.SYSTEM,
    ) {
        auditDao.insert(
            MemoryAuditEntry(
                id = "aud_${UUID.randomUUID()}",
                at = clock(),
                action = action,
                memoryId = memoryId,
                actor = actor,
                reason = reason,
                policyVersion = POLICY_VERSION,
            )
        )
    }
    /**
     * Reconciles a candidate with the active memories. A duplicate is reconfirmed.
     * A contradicting memory is either superseded or sent back for confirmation.
     * Anything else is written as a new canonical memory.
     */
    private suspend fun writeOrDetectContradiction(
        input: MemoryCandidateInput,
        confirmationLevel: ConfirmationLevel,
        now: Long,
        actor: Actor = Actor.SYSTEM,
        fromFamily: Boolean = false,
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
                    canonicalDao.update(contradiction.copy(status = CanonicalStatus.SUPERSEDED, validUntil = now, updatedAt = now))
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

    /** Key of [m]'s subject, predicate and object value under [name]. */
    private fun keyOf(name: String, m: CanonicalMemory) =
        MemoryKey.of(m.subject, m.predicate, m.objectValue, name)

    /** Write a fresh canonical row + a CREATED audit entry. */
    private suspend fun writeNewCanonical(
        input: MemoryCandidateInput,
        confirmed: ConfirmationLevel,
        now: Long,
        actor: Actor = Actor.SYSTEM,
        supersedes: String? = null,
    ): CanonicalMemory {
        val personId = resolvePersonId(input, now)   // entity-link the new row (may be null)
        // An explicit supersedes argument wins over the input's own supersedesMemoryId;
        // validFrom falls back to now when the input carries no savedAt.
        val memory = CanonicalMemory(
            id = "mem_${UUID.randomUUID()}",
            type = input.type,
            namespace = namespaceFor(input.type),
            subject = input.subject,
            predicate = input.predicate,
            objectValue = input.objectValue,
            personId = personId,
            summary = input.sourceText,
            sourceConversationRef = input.conversationRef,
            sourceTextHash = hash(input.sourceText),
            captureMethod = input.captureMethod,
            confidence = input.confidence,
            sensitivity = input.sensitivity,
            confirmationLevel = confirmed,
            stability = input.stability,
            updatedAt = now,
            lastConfirmedAt = now,
            tags = input.tags,
            // Embedded once at write time; null when there is no embedder.
            embedding = embedder?.invoke(input.sourceText),
            recurringMonthDay = input.recurringMonthDay,
            eventDate = input.eventDate,
            retrievalEnabled = MemoryConsent.newRowRetrievalEnabled(consent()),
            status = CanonicalStatus.ACTIVE,
            supersedesMemoryId = supersedes ?: input.supersedesMemoryId,
            validFrom = input.savedAt ?: now,
            createdAt = now,
            // Trimmed and capped at 80 characters; null when nothing is left.
            displayText = input.displayText?.trim()?.take(80)?.ifBlank { null },
        )
        // Insert comes first so the audit entry and every retirement below refer to a row that
        // already exists.
        canonicalDao.insert(memory)
        audit(AuditAction.CREATED, memory.id, "ingested at confidence ${input.confidence}", actor)

        // Retire earlier nameless rows that this row replaces.
        supersedeNamelessRows(input, now, actor)

        // If this write supersedes an older row, retire it now that the new row
        // exists.
        input.supersedesMemoryId?.let { oldId ->
            canonicalDao.findById(oldId)?.let { old ->
                if (old.status == CanonicalStatus.ACTIVE && old.id != memory.id) {
                    // Only an ACTIVE row other than the new one is retired, so an already retired
                    // or missing row is left untouched.
                    retire(old, replacedBy = memory.id, now, actor, "superseded: more_detail")
                }
            }
        }

        // Retire shorter same-key duplicates of the new row.
        return supersedeShorterDuplicates(memory, now, actor)
    }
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

    /** 退场旧卡：置 SUPERSEDED，记录 validUntil，写审计，并标记同步状态。 */
    internal suspend fun retire(old: CanonicalMemory, replacedBy: String?, now: Long, actor: Actor, reason: String) {
        // An existing supersedesMemoryId is kept, and replacedBy fills it only when it is null.
        canonicalDao.update(old.copy(status = CanonicalStatus.SUPERSEDED, supersedesMemoryId = old.supersedesMemoryId ?: replacedBy, validUntil = now, updatedAt = now))
        audit(AuditAction.SUPERSEDED, old.id, reason, actor)
        syncStateDao?.upsertState(OnlineSyncState(old.id))
    }

    /**
     * 人物合并 dead → keep：把所有引用 dead 的 canonical memory 改指 keep，同步重写主体
     * 字符串；然后删 dead 行（仅当无人引用）；写审计。
     */
    internal suspend fun mergePerson(deadId: String, keepId: String, keepName: String, now: Long) {
        val deadName = personDao.findById(deadId)?.displayName
        val all = canonicalDao.allNonDeleted()
        all.filter { it.personId == deadId }.forEach { cm ->
            val newSubject = if (deadName != null && cm.subject.equals(deadName, ignoreCase = true)) keepName else cm.subject
            canonicalDao.update(cm.copy(personId = keepId, subject = newSubject, updatedAt = now))
            // Only ACTIVE cards are queued for sync, though every card of the dead person is
            // reassigned.
            if (cm.status == CanonicalStatus.ACTIVE) {
                syncStateDao?.upsertState(OnlineSyncState(cm.id))
            }
        }
        // This runs after the reassignment loop, so cards no longer point at deadId.
        personDao.deleteIfUnreferenced(deadId)
        audit(AuditAction.CORRECTED, keepId, "merged_person: $deadId -> $keepId", Actor.SYSTEM)
    }

    /** 该人物当前生效的 family_relation 关系卡的取值列表。 */
    internal suspend fun activeRelationLabels(personId: String): List<String> =
        canonicalDao.allNonDeleted()
            .filter {
                it.personId == personId &&
                    it.status == CanonicalStatus.ACTIVE &&
                    it.type == MemoryType.RELATIONSHIP &&
                    it.predicate == "family_relation"
            }
            .map { it.objectValue }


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

    /** "Nämnd igen": en aktiv post får ny bekräftelsetid och kvitteras i loggen. */
    suspend fun reconfirm(id: String): Boolean {
        val m = canonicalDao.findById(id) ?: return false
        // Entries that are not active return false, with no update and no audit entry.
        if (m.status != CanonicalStatus.ACTIVE) return false
        canonicalDao.update(m.copy(lastConfirmedAt = clock()))
        audit(AuditAction.CONFIRMED, m.id, reason = "mentioned again", actor = Actor.SYSTEM)
        return true
    }

    /**
     * Kända fakta för extraktionen: aktiva, icke-känsliga poster i extraktionssektionerna med
     * faktaid, som text (högst 200 tecken) och högst 150 stycken.
     */
    suspend fun knownFactsForExtraction(): List<KnownFact> =
        canonicalDao.allActive()
            .asSequence()
            .filter { it.sensitivity != Sensitivity.SENSITIVE }
            .filter { MemorySections.sectionOf(it) in EXTRACTION_SECTIONS }
            .filter { KNOWN_FACT_ID.matches(it.id) }
            .sortedByDescending { it.lastConfirmedAt }
            .mapNotNull { m ->
                val raw = m.displayText?.takeIf { it.isNotBlank() } ?: m.summary
                // Empty clips are dropped before take(150), so they never use one of the 150
                // slots, and the most recently confirmed entries fill the cap first.
                MemoryCleanupV1.clip(raw, 200).takeIf { it.isNotEmpty() }?.let { KnownFact(m.id, it) }
            }
            .take(150)
            .toList()

    /** Visningsnamnet för en känd person med samma namn, annars det trimmade namnet. */
    private suspend fun canonicalName(name: String): String {
        val trimmed = name.trim()
        // A blank name is returned as given, untrimmed, without any person lookup.
        if (trimmed.isEmpty()) return name
        val key = trimmed.lowercase()
        personDao.findByNormalizedName(key)?.let { return it.displayName }
        // The exact-key lookup runs first. The full scan with sameName only catches keys that
        // differ but still count as the same name.
        return personDao.all().firstOrNull { PersonNameKey.sameName(it.normalizedName, key) }
            ?.displayName ?: trimmed
    }

    private suspend fun resolvePersonId(input: MemoryCandidateInput, now: Long): String? {
        input.personId?.let { return it }
        if (input.type != MemoryType.RELATIONSHIP) return null
        val normalized = input.subject.trim().lowercase()
        personDao.findByNormalizedName(normalized)?.let { return it.id }
        // Annars en befintlig person vars namn räknas som samma namn.
        personDao.all().firstOrNull { PersonNameKey.sameName(it.normalizedName, normalized) }
            ?.let { return it.id }
        // Reached only for a RELATIONSHIP with no matching person. An OVERIG hint counts as no
        // hint here.
        val id = "person_${UUID.randomUUID()}"
        // Den uttryckliga kategorin går före; objekt-ordet är bara fallbacken.
        val category = input.relationCategoryHint?.takeIf { it != RelationCategory.OVERIG }
            ?: RelationWords.categoryFor(input.objectValue)
        personDao.insert(
            Person(
                id = id,
                displayName = input.subject.trim(),
                normalizedName = normalized,
                relationCategory = category,
                createdAt = now,
                updatedAt = now,
            )
        )
        return id
    }


    suspend fun storeFromFamily(heard: MemoryCandidateInput, actor: Actor = Actor.SYSTEM): IngestResult {
        // Every later step, including the filters, guard and duplicate lookup, sees the canonical
        // subject, never the heard spelling.
        val named = heard.copy(subject = canonicalName(heard.subject))
        // A match in either the source text or the value rejects the entry before anything is
        // stored; the audit line records neither.
        if (ProhibitedDataFilter.detect(named.sourceText) || ProhibitedDataFilter.detect(named.objectValue)) {
            audit(AuditAction.REJECTED_PROHIBITED, memoryId = "n/a", reason = "prohibited data pattern in family entry")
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


    /**
     * De host sprak een feit uit: een relatie met iemand of een los
     * familiefeit. Dat wordt opgeslagen, of afgewezen met een reden.
     */
    suspend fun storeFromHost(fact: PersonFact): IngestResult {
        // One timestamp serves the event id, the rename, the write and the category refinement.
        // Two facts within the same millisecond share one conversationRef.
        val now = clock()
        // Hernoemd? Wijzig eerst de naam, vóór de rest hieronder.
        if (fact.name != null && fact.relation != null) {
            renameIfRespelled(fact, now)
        }
        val input = when {
            // A name with a relation takes precedence over fact. A name without a relation falls
            // through to fact, and is rejected as "empty" if fact is null. With relation "Zus",
            // sourceText becomes "<name> is je zus, <note>.", or "<name> is je zus." when there is
            // no note.
            fact.name != null && fact.relation != null -> MemoryCandidateInput(
                conversationRef = "host_said_$now",
                type = MemoryType.RELATIONSHIP,
                subject = fact.name,
                predicate = "family_relation",
                objectValue = fact.relation.lowercase(),
                sourceText = listOfNotNull(
                    "${fact.name} is je ${fact.relation.lowercase()}",
                    fact.note,
                ).joinToString(", ") + ".",
                captureMethod = CaptureMethod.EXPLICIT_STATEMENT,
                confidence = 1.0,
                sensitivity = Sensitivity.PERSONAL,
                stability = Stability.LIKELY_STABLE,
                futureUtility = 0.9,
                isCorrection = false,
                relationCategoryHint = RelationWords.categoryFor(fact.relation),
            )
            fact.fact != null -> MemoryCandidateInput(
                conversationRef = "host_said_$now",
                type = MemoryType.PREFERENCE,
                subject = "host",
                predicate = "familie_feit",
                objectValue = fact.fact,
                sourceText = fact.fact,
                captureMethod = CaptureMethod.EXPLICIT_STATEMENT,
                confidence = 1.0,
                sensitivity = Sensitivity.PERSONAL,
                stability = Stability.LIKELY_STABLE,
                futureUtility = 0.8,
                isCorrection = false,
            )
            else -> return IngestResult.Rejected("empty")
        }
        // Gebruik de canonieke schrijfwijze van de naam.
        val heardAs = input.copy(subject = canonicalName(input.subject))
        // Verboden gegevens worden nooit opgeslagen.
        if (ProhibitedDataFilter.detect(heardAs.sourceText)) {
            // sourceText includes the note, so a prohibited note rejects the whole relation.
            return IngestResult.Rejected("prohibited_data")
        }
        // Een relatie is een paar woorden, geen hele zin.
        if (heardAs.type == com.pritevo.app.memory.MemoryType.RELATIONSHIP &&
            !com.pritevo.app.memory.RelationLabel.isPlausible(heardAs.objectValue)) {
            return IngestResult.Rejected("implausible_relation")
        }
        // A null result is reported as implausible_relation for preference facts as well.
        val guarded = guardedOrNull(heardAs)
            ?: return IngestResult.Rejected("implausible_relation")
        val (subject, predicate, objectValue) = Triple(
            guarded.subject, guarded.predicate, guarded.objectValue)
        // Al opgeslagen: geen nieuw laagje erbij.
        alreadyStored(subject, predicate, objectValue)?.let { return IngestResult.StoredSilently(it) }
        val confirmation = confirmationLevelFor(guarded.type, guarded.predicate)
        val result = writeOrDetectContradiction(
            guarded, confirmation, now, actor = Actor.HOST,
        )
        // Sync marking, category refinement and candidate settling run only for a fresh write.
        // Contradictions and rejections leave open candidates untouched.
        if (result is IngestResult.StoredSilently) {
            // Geschreven: markeer voor synchronisatie.
            syncStateDao?.upsertState(OnlineSyncState(memoryId = result.memory.id))
            // Relatie: verfijn de categorie van de persoon.
            if (guarded.type == com.pritevo.app.memory.MemoryType.RELATIONSHIP) {
                refineCategory(result.memory.personId, objectValue, now)
            }
            // Open kandidaten voor precies dit onderwerp en predicaat zijn
            // hiermee afgehandeld.
            candidateDao.openCandidates()
                .filter {
                    // Subjects match by PersonNameKey, so spelling variants count as the same
                    // person. Type and predicate must match exactly.
                    it.type == guarded.type &&
                        PersonNameKey.of(it.proposedSubject) ==
                        PersonNameKey.of(guarded.subject) &&
                        it.proposedPredicate == guarded.predicate
                }
                .forEach { settleCandidate(it.id, CandidateStatus.ACCEPTED) }
        }
        return result
    }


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
                validUntil = now,
                updatedAt = now,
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
                        displayName = newName,
                        normalizedName = newName.lowercase(),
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

    /**
     * Confirm a pending candidate and write it into Memory.
     */
    suspend fun confirmCandidate(candidateId: String, confirmedBy: Actor = Actor.HOST): IngestResult {
        // An unknown id returns before any write, settle or sync call.
        val candidate = candidateDao.findById(candidateId)
            ?: return IngestResult.Rejected(reason = "candidate_not_found")

        val input = MemoryCandidateInput(
            conversationRef = candidate.conversationRef,
            type = candidate.type,
            subject = candidate.proposedSubject,
            predicate = candidate.proposedPredicate,
            objectValue = candidate.proposedObject,
            sourceText = candidate.sourceText,
            captureMethod = candidate.captureMethod,
            confidence = candidate.confidence,
            sensitivity = candidate.sensitivity,
            stability = candidate.stability,
            futureUtility = candidate.futureUtility,
            isCorrection = candidate.isCorrection,
            eventDate = candidate.eventDate,
            recurringMonthDay = candidate.recurringMonthDay,
            relationCategoryHint = candidate.relationCategoryHint,
            displayText = candidate.displayText,
            supersedesMemoryId = candidate.supersedesMemoryId,
            // Only a system confirmation carries over the candidate's creation time.
            savedAt = if (confirmedBy == Actor.SYSTEM) candidate.createdAt else null,
        )

        val guardedInput = guardedOrNull(input)
            ?: run {
                // The guard refused the input: reject the candidate so it
                // doesn't linger in the queue.
                settleCandidate(candidateId, CandidateStatus.REJECTED)
                return IngestResult.Rejected(reason = "implausible_relation")
            }

        // The clock is read once, so the write and contradiction check share one timestamp.
        val result = writeOrDetectContradiction(guardedInput, candidate.confirmationLevel, clock(), confirmedBy)
        // A silently stored memory gets a sync state row when syncing is set up.
        if (result is IngestResult.StoredSilently) {
            // Only a silently stored memory gets a sync row here, and none at all when
            // syncStateDao is null.
            syncStateDao?.upsertState(
                OnlineSyncState(
                    memoryId = result.memory.id,
                )
            )
        }
        // A contradiction returns before any settling, so the candidate stays open until the user
        // decides between the conflicting facts.
        if (result is IngestResult.ContradictionNeedsConfirmation) return result

        settleCandidate(candidateId, CandidateStatus.ACCEPTED)
        // Runs only after the confirmed candidate is accepted; every open copy that sameFactAs
        // matches is also marked accepted instead of being offered again.
        settleOpenCopiesOf(candidate, candidateId)
        return result
    }

    /**
     * The fact was confirmed: retire any other open candidate that would
     * write the same memory. Returns how many were settled.
     */
    private suspend fun settleOpenCopiesOf(confirmed: MemoryCandidate, exceptId: String): Int {
        // The confirmed candidate itself is left out by id.
        val copies = candidateDao.openCandidates()
            .filter { it.id != exceptId && it.sameFactAs(confirmed) }
        copies.forEach { settleCandidate(it.id, CandidateStatus.ACCEPTED) }
        return copies.size
    }

    var onAuditFailure: ((Throwable) -> Unit)? = null

    /**
     * Host settles a conflict by choosing who is right: the kept side
     * stays active, the rest are superseded.
     */
    suspend fun resolveRelationConflict(
        conflict: RelationConflicts.Conflict,
        keepNewest: Boolean,
    ) {
        // One timestamp per call, so validUntil and updatedAt match on every row settled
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
                loser.copy(validUntil = now, status = CanonicalStatus.SUPERSEDED, updatedAt = now),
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
                superseded.copy(validUntil = now, status = CanonicalStatus.SUPERSEDED, updatedAt = now),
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

    /**
     * Discard every open candidate whose fact already renders into the
     * current Startup Journal, audit-stamped `discarded: already_in_start_journal`.
     *
     * Candidates that carry something the journal does NOT have survive
     * untouched. No-op when there is no journal source, the journal cannot be
     * read, or the journal is empty.
     *
     * @return how many candidates were discarded
     */
    suspend fun discardCandidatesAlreadyInStartJournal(): Int {
        val lookup = startJournalSections ?: return 0
        // A failing journal read counts as an empty journal, so the sweep discards nothing rather
        // than throwing.
        val sections = runCatching { lookup() }.getOrDefault(emptyMap())
        if (sections.isEmpty()) return 0

        var discarded = 0
        // Only candidates that are settled and audited add to the returned count.
        for (candidate in candidateDao.openCandidates()) {
            // relationship candidates are never discarded against the journal
            if (candidate.type == MemoryType.RELATIONSHIP) continue
            if (!StartJournalFacts.alreadyKnows(sections, candidate.proposedObject)) continue
            // The status is REJECTED, but the audit row records DELETED.
            settleCandidate(candidate.id, CandidateStatus.REJECTED)
            audit(
                action = AuditAction.DELETED,
                memoryId = candidate.id,
                reason = "discarded: already_in_start_journal"
            )
            discarded++
        }
        return discarded
    }

    /**
     * Collapse open duplicates. Candidates group by their fact key, and within
     * a group only the best survivor stays open (highest futureUtility, newest
     * on a tie). The rest settle ACCEPTED.
     *
     * A group whose fact is already stored settles every member instead of
     * keeping one open.
     *
     * @return how many candidates were settled
     */
    suspend fun settleRedundantCandidates(): Int {
        var settledCount = 0
        for (group in candidateDao.openCandidates().groupBy { it.factKey() }.values) {
            // groupBy never yields an empty group, so first() cannot throw here.
            val sample = group.first()
            val alreadyCanonical = alreadyStored(
                subject = sample.proposedSubject,
                predicate = sample.proposedPredicate,
                objectValue = sample.proposedObject,
                probe = DuplicateProbe(
                    sample.type,
                    sample.stability,
                    sample.sourceText,
                    sample.sensitivity,
                    sample.eventDate
                )
            )

            // A null survivor means no member is skipped, so a group whose fact is already stored
            // settles ACCEPTED in full. Otherwise the highest futureUtility wins and createdAt
            // breaks ties: utilities 0.8, 0.8 and 0.5 with createdAt 10, 20 and 5 keep the 0.8
            // created at 20 open.
            val survivorId = if (alreadyCanonical != null) null
            else group.maxWithOrNull(
                compareBy({ it.futureUtility }, { it.createdAt })
            )?.id

            for (candidate in group) {
                if (candidate.id == survivorId) continue
                settleCandidate(candidate.id, CandidateStatus.ACCEPTED)
                settledCount++
            }
        }
        return settledCount
    }

    /**
     * Reject an open candidate with the given [status], together with an
     * audit row recording [reason] and [actor].
     */
    suspend fun rejectCandidate(
        candidateId: String,
        reason: String,
        actor: Actor = Actor.HOST,
        status: CandidateStatus = CandidateStatus.REJECTED
    ) {
        settleCandidate(candidateId, status)
        audit(AuditAction.DELETED, candidateId, reason, actor)
    }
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
            conversationRef = "calendar_birthdays", type = MemoryType.LONG_TERM_DATE, subject = name,
            predicate = "verjaardag", objectValue = name,
            sourceText = birthdaySummary(name, monthDay),
            captureMethod = CaptureMethod.EXPLICIT_STATEMENT, confidence = 1.0,
            sensitivity = Sensitivity.NORMAL, stability = Stability.LIKELY_STABLE,
            futureUtility = 0.8, isCorrection = false,
            recurringMonthDay = monthDay, displayText = name,
            tags = listOf(sourceKey),
        )
        // Stored at C1 with Actor.SYSTEM, not the host.
        val memory = writeNewCanonical(input, ConfirmationLevel.C1, clock(), Actor.SYSTEM)
        // Sync state is created for the new id only when a sync store is present.
        syncStateDao?.upsertState(OnlineSyncState(memory.id))
    }

    internal suspend fun updateSourceBirthday(row: CanonicalMemory, name: String, monthDay: String) {
        val now = clock()
        // The summary is built once so the stored text, its hash and its embedding all describe
        // the same string.
        val summary = birthdaySummary(name, monthDay)
        // Without an embedder the embedding becomes null, replacing any earlier vector. The display
        // text keeps at most 80 characters of the name.
        canonicalDao.update(
            row.copy(
                subject = name,
                objectValue = name,
                summary = summary,
                sourceTextHash = hash(summary),
                embedding = embedder?.invoke(summary),
                recurringMonthDay = monthDay,
                updatedAt = now,
                displayText = name.take(80),
            ),
        )
        audit(AuditAction.CONFIRMED, row.id, "agenda: bijgewerkt", Actor.SYSTEM)
        // This is skipped when no sync-state DAO was given.
        syncStateDao?.upsertState(OnlineSyncState(row.id))
    }

    data class ForgetTargetFamilyRequest(
        val assistantName: String,
        val targetNames: List<String>,
    )

    data class FamilySafetyAction(
        val memory: CanonicalMemory,
        val action: String,
        val reason: String,
    )

    data class FamilySafetyAudit(
        val scanned: Int,
        val actions: List<FamilySafetyAction>,
    )

    private fun birthdaySummary(name: String, monthDay: String): String =
        "Verjaardag $name (${FamilyMemoryEdits.spokenDate(monthDay)})"

    /** Vergeet alle actieve notities met deze tag. */
    suspend fun forgetTopic(tag: String, reason: String) {
        // The list is read once, then each note goes through forgetItem separately.
        canonicalDao.activeByTag(tag).forEach { forgetItem(it.id, reason) }
    }

    /** Vergeet alle actieve notities in een categorie-namespace. */
    suspend fun forgetNamespace(namespace: String, reason: String) {
        canonicalDao.activeByNamespace(namespace).forEach { forgetItem(it.id, reason) }
    }

    /** Vergeet alle actieve, opvraagbare notities. */
    suspend fun forgetAll(reason: String) {
        canonicalDao.allActiveRetrievable().forEach { forgetItem(it.id, reason) }
    }

    /** Zet retrieval uit voor alle herinneringen. */
    suspend fun disableAllRetrieval(reason: String) {
        canonicalDao.setRetrievalEnabledForAll(false)
        audit(AuditAction.RETRIEVAL_DISABLED, "all", reason, Actor.HOST)
    }

    /** Zet retrieval aan voor alle herinneringen. */
    suspend fun enableAllRetrieval() {
        // Unlike disabling, enabling writes no audit entry.
        canonicalDao.setRetrievalEnabledForAll(true)
    }

    // There is no else branch, so a new MemoryType will not compile until it gets a namespace
    // here.
    internal fun namespaceFor(type: MemoryType): String = when (type) {
        MemoryType.RELATIONSHIP -> "personal.relationships"
        MemoryType.PROSPECTIVE  -> "prospective.commitments"
        MemoryType.PREFERENCE   -> "personal.preferences"
        MemoryType.EPISODIC     -> "episodic.events"
        MemoryType.LONG_TERM_DATE -> "long_term.dates"
    }

    private class DuplicateProbe(
        val type: MemoryType,
        val stability: Stability,
        val text: String,
        val sensitivity: Sensitivity,
        val eventDate: Long?,
    )
}
