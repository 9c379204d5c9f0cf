package com.pritevo.app.memory

import java.util.UUID

/**
 * consent is a function so each new row uses the choice in force at the moment it is written.
 */
class MemoryStore(
    private val canonicalDao: CanonicalMemoryDao,
    private val embedder: ((String) -> List<Float>)?,
    private val consent: () -> MemoryConsent.Choice,
) {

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
        // extractedAt falls back to now when the input carries no savedAt.
        val memory = CanonicalMemory(
            id = "mem_${UUID.randomUUID()}",
            type = input.type,
            namespace = namespaceFor(input.type),
            subject = input.subject,
            predicate = input.predicate,
            objectValue = input.objectValue,
            personId = personId,
            sourceText = input.sourceText,
            sourceConversationId = input.conversationRef,
            sourceMessageHash = hash(input.sourceText),
            captureMethod = input.captureMethod,
            confidenceScore = input.confidence,
            sensitivityTier = input.sensitivity,
            confirmationLevel = confirmed,
            stabilityTier = input.stability,
            lastVerifiedAt = now,
            lastConfirmedAt = now,
            tags = input.tags,
            // Embedded once at write time; null when there is no embedder.
            embedding = embedder?.invoke(input.sourceText),
            recurringMonthDay = input.recurringMonthDay,
            eventDate = input.eventDate,
            retrievalEnabled = MemoryConsent.newRowRetrievalEnabled(consent()),
            status = CanonicalStatus.ACTIVE,
            supersedesMemoryId = supersedes ?: input.supersedesMemoryId,
            extractedAt = input.savedAt ?: now,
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
}
