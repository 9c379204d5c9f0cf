package com.pritevo.app.memory

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

/**
 * Status filters compare against the enum names as text, so each literal here must match a
 * CanonicalStatus name exactly.
 */
@Dao
interface CanonicalMemoryDao {

    /**
     * Room's default conflict strategy is ABORT, so inserting an existing primary key throws
     * instead of replacing the row.
     */
    @Insert
    suspend fun insert(memory: CanonicalMemory)

    /**
     * Matches by primary key and writes every column; with no matching row nothing changes.
     */
    @Update
    suspend fun update(memory: CanonicalMemory)

    /**
     * Updates [memory] only if the stored row is still ACTIVE.
     * @return true if the row was updated, false if it is missing or no longer ACTIVE.
     */
    suspend fun updateIfActive(memory: CanonicalMemory): Boolean =
        findById(memory.id)?.takeIf { it.status == CanonicalStatus.ACTIVE }?.let { _ ->
            update(memory)
            // True means the row was ACTIVE when read; the update is a separate statement and
            // writes the status that memory carries.
            true
        } ?: false

    /** Finds the ACTIVE row with exactly this subject/predicate/object triplet, if any. */
    @Query("SELECT * FROM canonical_memories WHERE triplet_subject = :subject AND triplet_predicate = :predicate AND triplet_object = :objectValue AND status = 'ACTIVE' LIMIT 1")
    suspend fun findActiveByTriplet(subject: String, predicate: String, objectValue: String): CanonicalMemory?

    @Query("SELECT * FROM canonical_memories WHERE source_conversation_refs LIKE :ref AND status = 'ACTIVE' LIMIT 1")
    suspend fun findBySourceConversationRef(ref: String): CanonicalMemory?

    @Query("SELECT * FROM canonical_memories WHERE status = 'ACTIVE' AND embedding IS NULL LIMIT :limit")
    suspend fun activeWithoutEmbedding(limit: Int): List<CanonicalMemory>

    /** All ACTIVE rows. */
    @Query("SELECT * FROM canonical_memories WHERE status = 'ACTIVE'")
    suspend fun allActive(): List<CanonicalMemory>

    /**
     * Clears the search data of a row (embedding and canonical text).
     * Callers should also flip status → DELETED.
     */
    @Query("UPDATE canonical_memories SET embedding = NULL, encrypted_canonical_text = '', updated_at = :now WHERE id = :id")
    suspend fun wipe(id: String, now: Long)

    /** Memories that are not ACTIVE (DELETED or SUPERSEDED). */
    @Query("SELECT * FROM canonical_memories WHERE status IN ('DELETED', 'SUPERSEDED')")
    suspend fun allNotActive(): List<CanonicalMemory>

    /**
     * Returns the row whatever its status, DELETED and SUPERSEDED included.
     */
    @Query("SELECT * FROM canonical_memories WHERE id = :id")
    suspend fun findById(id: String): CanonicalMemory?

    @Query("UPDATE canonical_memories SET status = 'DELETED', updated_at = :now WHERE id = :id")
    suspend fun softDelete(id: String, now: Long)

    /** All ACTIVE rows opted into search. Narrower than allActive. */
    @Query("SELECT * FROM canonical_memories WHERE status = 'ACTIVE' AND retrieval_enabled = 1")
    suspend fun allActiveRetrievable(): List<CanonicalMemory>

    /** All non-DELETED rows, SUPERSEDED rows included. */
    @Query("SELECT * FROM canonical_memories WHERE status != 'DELETED'")
    suspend fun allNonDeleted(): List<CanonicalMemory>

    /** Sets the search flag on every row. */
    @Query("UPDATE canonical_memories SET retrieval_enabled = :enabled")
    suspend fun setRetrievalEnabledForAll(enabled: Boolean)

    /** Sets the search flag on ACTIVE rows only. */
    @Query("UPDATE canonical_memories SET retrieval_enabled = :enabled WHERE status = 'ACTIVE'")
    suspend fun setActiveRetrievalEnabled(enabled: Boolean)

    /** ACTIVE rows whose triplet subject is the given person. */
    @Query("SELECT * FROM canonical_memories WHERE triplet_subject = :personId AND status = 'ACTIVE'")
    suspend fun findActiveByPerson(personId: String): List<CanonicalMemory>

    @Query("SELECT * FROM canonical_memories WHERE triplet_predicate = :predicate AND status = 'ACTIVE'")
    suspend fun findActiveByPredicate(predicate: String): List<CanonicalMemory>

    /**
     * SQL != never matches NULL, so rows with a NULL triplet_object are excluded too.
     */
    @Query("SELECT * FROM canonical_memories WHERE triplet_subject = :subject AND triplet_predicate = :predicate AND triplet_object != :excludingObjectValue AND status = 'ACTIVE'")
    suspend fun findActiveContradicting(subject: String, predicate: String, excludingObjectValue: String): List<CanonicalMemory>

    /**
     * With one bound value IN is plain equality: tags_item must equal tag exactly, not merely
     * contain it.
     */
    @Query("SELECT * FROM canonical_memories WHERE status = 'ACTIVE' AND tags_item IN (:tag)")
    suspend fun activeByTag(tag: String): List<CanonicalMemory>

    /** ACTIVE rows in a single [CaptureMethod] bucket. */
    @Query("SELECT * FROM canonical_memories WHERE status = 'ACTIVE' AND source_method = :namespace")
    suspend fun activeByNamespace(namespace: String): List<CanonicalMemory>
}
