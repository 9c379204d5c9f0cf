package com.pritevo.app.memory

import java.util.UUID

class MemoryStore(
    private val canonicalDao: CanonicalMemoryDao,
    private val personDao: PersonDao,
    private val clock: () -> Long,
) {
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
    private suspend fun canonicalName(name: String): String? {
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

}
