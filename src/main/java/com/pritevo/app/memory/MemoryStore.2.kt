/**
 * Stores memory candidates and canonical memories. Every ingest runs the
 * prohibited-data filter first and rejects anything it flags before any
 * other check or write.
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
    /** Injectable so tests can supply their own consent choice. */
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
            audit(AuditAction.REJECTED_PROHIBITED, ref = "n/a", note = "prohibited data pattern in source text")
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
                    ref = "n/a",
                    note = "rejected: invented_relation_predicate",
                )
                return IngestResult.Rejected("unknown_relation_predicate")
            }
            // Implausible family_relation values are rejected before any write.
            if (normalizedCandidate.predicate == "family_relation" &&
                !RelationLabel.isPlausible(normalizedCandidate.objectValue)
            ) {
                audit(
                    AuditAction.REJECTED_PROHIBITED,
                    ref = "n/a",
                    note = "rejected: implausible_relation",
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

}
