package com.pritevo.app.memory

class MemoryStore(
    private val canonicalDao: CanonicalMemoryDao,
    private val personDao: PersonDao,
    private val syncStateDao: OnlineSyncStateDao? = null,
) {
    /** 退场旧卡：置 SUPERSEDED，记录 validTo，写审计，并标记同步状态。 */
    internal suspend fun retire(old: CanonicalMemory, replacedBy: String, now: Long, actor: Actor, reason: String) {
        // An existing supersedesMemoryId is kept, and replacedBy fills it only when it is null.
        canonicalDao.update(old.copy(status = CanonicalStatus.SUPERSEDED, supersedesMemoryId = old.supersedesMemoryId ?: replacedBy, validTo = now, updatedAt = now))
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

}
