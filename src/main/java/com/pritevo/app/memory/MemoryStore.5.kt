package com.pritevo.app.memory

import java.security.MessageDigest
import java.util.UUID

class MemoryStore(
    private val candidateDao: MemoryCandidateDao,
    val canonicalDao: CanonicalMemoryDao,
    val auditDao: MemoryAuditDao,
    private val safetyMonitor: SafetyMonitor? = null,
    private val syncStateDao: OnlineSyncStateDao? = null,
    private val recordDao: OnlineRecordDao? = null,
    private val captureCrypto: CaptureCrypto? = null,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val expiryReminderScheduler: ExpiryReminderScheduler? = null,
    private val relationshipProfileTrigger: RelationshipProfileTrigger? = null,
) {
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
            // The row is kept and marked SUPERSEDED rather than deleted. supersededAt and
            // updatedAt share the caller's timestamp.
            canonicalDao.update(
                old.copy(
                    status = CanonicalStatus.SUPERSEDED,
                    supersededAt = now,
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
        subject = input.subject,
        predicate = input.predicate,
        objectValue = input.objectValue,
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

    // createdAt comes from the injected clock, not from the caller's time, so it can differ from
    // the timestamp of the change being audited.
    internal suspend fun audit(
        action: AuditAction, memoryId: String, reason: String, actor: Actor = Actor.SYSTEM,
    ) {
        auditDao.insert(
            MemoryAuditEntry(
                id = "aud_${UUID.randomUUID()}",
                createdAt = clock(),
                action = action,
                memoryId = memoryId,
                actor = actor,
                reason = reason,
                extractionVersion = "memory-platform-v1",
            )
        )
    }
}
