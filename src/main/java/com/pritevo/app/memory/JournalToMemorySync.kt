package com.pritevo.app.memory

import com.pritevo.app.profile.CachedProfileSection
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Keyed by journal domain, each entry pairing a journal field with a memory key. The field name
 * notes maps to a different key in each domain, so lookups must go through the domain first. Only
 * the list fields of hobbies, conversation_interests and activities pass true as the third
 * argument.
 */
private val DOMAIN_MAPPINGS: Map<String, List<FieldMapping>> = mapOf(
    "nutrition" to listOf(
        FieldMapping("favorite_foods", "likes_food"),
        FieldMapping("dislikes", "dislikes_food"),
        FieldMapping("dietary_notes", "dietary_notes"),
    ),
    "hydration" to listOf(
        FieldMapping("preferred_drinks", "preferred_drinks"),
        FieldMapping("coffee_habit", "coffee_habit"),
        FieldMapping("tea_habit", "tea_habit"),
    ),
    "hobbies" to listOf(FieldMapping("list", "hobby", true), FieldMapping("notes", "hobby_notes")),
    "conversation_interests" to listOf(
        FieldMapping("topics", "conversation_topic", true),
        FieldMapping("notes", "interest_notes"),
    ),
    "activities" to listOf(
        FieldMapping("weekly", "weekly_activity", true),
        FieldMapping("notes", "activity_notes"),
    ),
    "social" to listOf(
        FieldMapping("important_contacts", "important_contacts"),
        FieldMapping("lonely_periods", "lonely_periods"),
    ),
    "sleep" to listOf(
        FieldMapping("evening_routine", "evening_routine"),
        FieldMapping("final_drink", "final_drink"),
    ),
    "daily_rhythm" to listOf(
        FieldMapping("morning_routine", "morning_routine"),
        FieldMapping("weekend_notes", "weekend_notes"),
    ),
    "avoidances" to listOf(
        FieldMapping("topics_to_avoid", "avoids_topic"),
        FieldMapping("activities_to_avoid", "avoids_activity"),
    ),
)

/**
 * Maps structured profile-section data → canonical memory candidates.
 *
 * One-way: profile data → canonical memory.
 *
 * conversationRef = "journal_{domain}_{jsonKey}" — acts as a stable cross-ref to
 * the journal section. The dao's findBySourceConversationRef uses this for dedup.
 */
object JournalToMemorySync {

    /**
     * Extract candidates from a section's structured JSON.
     * Safe against missing/invalid keys — unmapped or malformed entries are skipped.
     */
    fun extractMemoryCandidates(domain: String, dataJson: String): List<MemoryCandidateInput> {
        // An unknown domain has no mappings and yields nothing.
        val mappings = DOMAIN_MAPPINGS[domain] ?: return emptyList()
        // Malformed JSON, or a top-level value that is not an object, yields no candidates.
        val obj = runCatching { Json.parseToJsonElement(dataJson).jsonObject }.getOrNull() ?: return emptyList()
        return mappings.flatMap { mapping ->
            // important_contacts yields relations via relationCandidates. Emit it as a
            // plain preference here only when it has no relation candidates, so the two
            // paths never both store the same contact text.
            if (domain == "social" && mapping.jsonKey == "important_contacts"
                &&
                relationCandidates(domain, dataJson).isNotEmpty()
            ) {
                // The short-circuit means the social text is parsed again only for this one
                // mapping, not for every key.
                return@flatMap emptyList()
            }
            val element = obj[mapping.jsonKey] ?: return@flatMap emptyList()
            if (mapping.isList) {
                // A single non-primitive element drops the whole list, not just that element.
                val list = runCatching { element.jsonArray.map { it.jsonPrimitive.content } }.getOrNull()
                    ?: return@flatMap emptyList()
                list.filter { it.isNotBlank() }.mapIndexedNotNull { idx, v ->
                    // A placeholder answer is not a value — never store it.
                    if (isOnboardingPredicate(mapping.predicate) &&
                        OnboardingFacts.isPlaceholder(v)) return@mapIndexedNotNull null
                    // Blank entries are filtered out before indexing, so ["a", "", "b"] yields
                    // suffixes _0 and _1. A skipped placeholder still uses up its index.
                    buildCandidate(domain, "${mapping.jsonKey}_$idx", mapping.predicate, v)
                }
            } else {
                // JsonNull's content is the string "null", which would otherwise be stored as a
                // value.
                if (element is JsonNull) return@flatMap emptyList()
                // An array or object under a scalar key throws here and is skipped.
                val s = runCatching { element.jsonPrimitive.content }.getOrNull()
                if (s.isNullOrBlank()) return@flatMap emptyList()
                // A placeholder answer is not a value — never store it.
                if (isOnboardingPredicate(mapping.predicate) &&
                    OnboardingFacts.isPlaceholder(s)) return@flatMap emptyList()
                listOf(buildCandidate(domain, mapping.jsonKey, mapping.predicate, s))
            }
        }
    }

    /**
     * Extract social relationship candidates from the `important_contacts` text of the
     * social section, one per person that [RelationWords.parseList] finds.
     */
    fun relationCandidates(domain: String, dataJson: String): List<MemoryCandidateInput> {
        if (domain != "social") return emptyList()
        val obj = runCatching { Json.parseToJsonElement(dataJson).jsonObject }.getOrNull()
            ?: return emptyList()
        // A missing key or a non-primitive value becomes "", which is passed to parseList.
        val raw = runCatching { obj["important_contacts"]?.jsonPrimitive?.content }.getOrNull()
            .orEmpty()
        return RelationWords.parseList(raw).map { contact ->
            val id = "journal_social_contact_${contact.name.lowercase()}"
            MemoryCandidateInput(
                conversationRef = id,
                type = MemoryType.RELATIONSHIP,
                subject = contact.name,
                predicate = "family_relation",
                objectValue = contact.relation,
                sourceText = "Ingevuld in het startjournaal: ${contact.name}, ${contact.relation}.",
                captureMethod = CaptureMethod.FAMILY_JOURNAL,
                confidence = 1.0,
                sensitivity = Sensitivity.PERSONAL,
                stability = Stability.LIKELY_STABLE,
                futureUtility = 0.9,
                isCorrection = false,
                relationCategoryHint = RelationWords.categoryFor(contact.relation),
            )
        }
    }

    /** True if `p` is one of the host-identity predicates owned by the onboarding journal. */
    private fun isOnboardingPredicate(p: String): Boolean =
        p.trim().lowercase().replace(' ', '_') in OnboardingFacts.PREDICATES

    private fun buildCandidate(domain: String, jsonKey: String, predicate: String, value: String) = MemoryCandidateInput(
        conversationRef = "journal_${domain}_$jsonKey",
        type = MemoryType.PREFERENCE,
        subject = "host",
        predicate = predicate,
        objectValue = value,
        sourceText = value,
        captureMethod = CaptureMethod.FAMILY_JOURNAL,
        confidence = 1.0,
        sensitivity = Sensitivity.NORMAL,
        stability = Stability.LIKELY_STABLE,
        futureUtility = 0.7,
        isCorrection = false
    )

    // True if the candidate's answer (compared by OnboardingFacts.key) is already active
    // as a preference under ANOTHER onboarding predicate. Restoring it then would revert
    // an answer stored under a different predicate rather than remember a lost fact.
    private suspend fun alsoActiveUnderOtherPredicate(
        c: MemoryCandidateInput,
        dao: CanonicalMemoryDao,
    ): Boolean {
        // Values are compared after OnboardingFacts.key, so spellings that differ only in ways
        // that function ignores count as the same answer.
        val key = OnboardingFacts.key(c.objectValue)
        // Reads every active row once per onboarding candidate.
        return dao.allActive().any { other ->
            other.type == MemoryType.PREFERENCE &&
                other.predicate != c.predicate &&
                isOnboardingPredicate(other.predicate) &&
                OnboardingFacts.key(other.objectValue) == key
        }
    }

    /**
     * Delegates to [MemoryStore] for ingestion of the journal sections.
     *
     * sections: structured profile input (one entry per section).
     * memoryStore: handles ingest, forgetting and family relation storage.
     * canonicalDao: used for lookups by conversationRef.
     *
     * Semantics:
     *   1. A row with the candidate's conversationRef and the same value → skip.
     *      With a different value → forget the old row, then ingest the candidate.
     *   2. Superseded rows (status=SUPERSEDED) with the same conversationRef and value are
     *      treated as user-removal — they are not brought back.
     *   3. Rows for non-list fields whose conversationRef no longer appears in the section
     *      → forgotten (the field was cleared in the journal).
     */
    suspend fun sync(
        sections: List<CachedProfileSection>,
        memoryStore: MemoryStore,
        canonicalDao: CanonicalMemoryDao
    ) {
        // Superseded rows with a source ref count as explicit removals; they are not resurrected.
        val tombstoned = canonicalDao.allNonDeleted()
            .filter { it.status == CanonicalStatus.SUPERSEDED && it.sourceConversationRef != null }

        // tombstoned is read once, before any section is processed. Rows this sync forgets or
        // changes are not reflected in it.
        for (section in sections) {
            val candidates = extractMemoryCandidates(section.domain, section.dataJson)
            val currentRefs = candidates.map { it.conversationRef }.toSet()

            for (candidate in candidates) {
                val existing = canonicalDao.findBySourceConversationRef(candidate.conversationRef)
                if (existing != null) {
                    // An exact string comparison, so any change in case or spacing counts as a new
                    // value.
                    if (existing.objectValue == candidate.objectValue) continue // Truly already in sync
                    // A changed value: retract the old row, then store the new one.
                    memoryStore.forgetItem(existing.id, reason = "bijgewerkt: journaal")
                    memoryStore.ingest(candidate)
                    continue
                }

                // Do not restore a value the user removed.
                if (tombstoned.any {
                        it.sourceConversationRef == candidate.conversationRef &&
                            it.objectValue == candidate.objectValue
                    }
                ) continue

                // Do not re-import a host-identity answer that is already active under
                // another onboarding predicate.
                if (isOnboardingPredicate(candidate.predicate) &&
                    alsoActiveUnderOtherPredicate(candidate, canonicalDao)
                ) continue

                memoryStore.ingest(candidate)
            }

            // Relation memory from important_contacts; failures are ignored per contact.
            for (relation in relationCandidates(section.domain, section.dataJson)) {
                // Relation candidates bypass the tombstone and cross-predicate checks above. One
                // failing contact does not stop the rest.
                runCatching { memoryStore.storeFromFamily(relation) }
            }

            // A row whose conversationRef no longer appears in the new candidate list
            // (field cleared in journal) is forgotten explicitly.
            for (mapping in DOMAIN_MAPPINGS[section.domain].orEmpty()) {
                // List entries carry an index suffix ("key_0", "key_1"), so a bare-key lookup
                // would not match them. Cleared or shortened lists leave their old rows in place.
                if (mapping.isList) continue // list fields are not retracted here
                // Same form as the id that buildCandidate gives a non-list field. A field that
                // still has a value is therefore found in currentRefs and kept.
                val ref = "journal_${section.domain}_${mapping.jsonKey}"
                if (ref in currentRefs) continue
                canonicalDao.findBySourceConversationRef(ref)?.let { stale ->
                    memoryStore.forgetItem(stale.id, reason = "verwijderd: journaalveld gewist")
                }
            }
        }
    }
}
