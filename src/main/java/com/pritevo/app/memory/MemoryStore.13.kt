package com.pritevo.app.memory

class MemoryStore(
    private val candidateDao: MemoryCandidateDao,
    private val clock: () -> Long = System::currentTimeMillis,
    /**
     * Optioneel: zodra een host-herinnering is geschreven krijgt die een
     * [OnlineSyncState] (nog niet gesynchroniseerd). `null` slaat dit over.
     */
    private val syncStateDao: OnlineSyncStateDao? = null,
) {

    /**
     * De host sprak een feit uit: een relatie met iemand of een los
     * familiefeit. Dat wordt opgeslagen, of afgewezen met een reden.
     */
    suspend fun storeFromHost(fact: PersonFact): IngestResult {
        // One timestamp serves the event id, the rename, the write and the category refinement.
        // Two facts within the same millisecond share one sourceEventId.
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
                sourceEventId = "host_said_$now",
                type = MemoryType.RELATIONSHIP,
                subject = fact.name,
                predicate = "family_relation",
                objectValue = fact.relation.lowercase(),
                sourceText = listOfNotNull(
                    "${fact.name} is je ${fact.relation.lowercase()}",
                    fact.note,
                ).joinToString(", ") + ".",
                captureMethod = CaptureMethod.EXPLICIT_STATEMENT,
                explicitness = 1.0,
                sensitivity = Sensitivity.PERSONAL,
                stability = Stability.LIKELY_STABLE,
                relevanceScore = 0.9,
                subjectIsPerson = true,
                category = RelationWords.categoryFor(fact.relation),
            )
            fact.fact != null -> MemoryCandidateInput(
                sourceEventId = "host_said_$now",
                type = MemoryType.PREFERENCE,
                subject = "host",
                predicate = "familie_feit",
                objectValue = fact.fact,
                sourceText = fact.fact,
                captureMethod = CaptureMethod.EXPLICIT_STATEMENT,
                explicitness = 1.0,
                sensitivity = Sensitivity.PERSONAL,
                stability = Stability.LIKELY_STABLE,
                relevanceScore = 0.8,
                subjectIsPerson = false,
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
            syncStateDao?.upsertState(OnlineSyncState(id = result.memory.id))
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

}
