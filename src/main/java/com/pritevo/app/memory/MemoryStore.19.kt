package com.pritevo.app.memory

/**
 * Opslag van canonieke herinneringen: bijwerken, vergeten en retrieval aan- of uitzetten.
 */
class MemoryStore(
    private val canonicalDao: CanonicalMemoryDao,
    private val vectorizer: MemoryVectorizer? = null,
    private val notificationDao: MemoryNotificationDao? = null,
    private val bypassTester: BypassTester? = null,
    private val auditDao: MemoryAuditDao? = null,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val embedder: ((String) -> List<Float>)? = null,
    private val syncStateDao: OnlineSyncStateDao? = null,
) {
    internal suspend fun updateSourceBirthday(row: CanonicalMemory, name: String, monthDay: String) {
        val now = clock()
        // The summary is built once so the stored text, its hash and its embedding all describe
        // the same string.
        val summary = birthdaySummary(name, monthDay)
        // Without an embedder the embedding becomes null, replacing any earlier vector. The title
        // keeps at most 80 characters of the name.
        canonicalDao.update(
            row.copy(
                subjectName = name,
                namedEntity = name,
                summary = summary,
                originalContentHash = hash(summary),
                embedding = embedder?.invoke(summary),
                monthDay = monthDay,
                updatedAt = now,
                clientUpdatedAt = now,
                title = name.take(80),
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

    private sealed class RelationGuard {
        class Proceed(val input: MemoryCandidateInput) : RelationGuard()
        class Reject(val reason: String) : RelationGuard()
    }
}
