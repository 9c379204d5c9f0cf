package com.pritevo.app.memory

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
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
    @Transaction
    suspend fun updateIfActive(memory: CanonicalMemory): Boolean =
        findById(memory.id)?.takeIf { it.status == CanonicalStatus.ACTIVE }?.let { _ ->
            update(memory)
            // True means the row was ACTIVE when read; the update is a separate statement and
            // writes the status that memory carries.
            true
        } ?: false

    /** Finds the ACTIVE row with exactly this subject/predicate/object triplet, if any. */
    @Query("SELECT * FROM canonical_memory WHERE status = 'ACTIVE' AND subject = :subject AND predicate = :predicate AND objectValue = :objectValue LIMIT 1")
    suspend fun findActiveByTriplet(subject: String, predicate: String, objectValue: String): CanonicalMemory?

    @Query("SELECT * FROM canonical_memory WHERE sourceConversationRef = :ref AND status = 'ACTIVE' LIMIT 1")
    suspend fun findBySourceConversationRef(ref: String): CanonicalMemory?

    @Query("SELECT * FROM canonical_memory WHERE status = 'ACTIVE' AND embedding IS NULL LIMIT :limit")
    suspend fun activeWithoutEmbedding(limit: Int): List<CanonicalMemory>

    /** All ACTIVE rows. */
    @Query("SELECT * FROM canonical_memory WHERE status = 'ACTIVE'")
    suspend fun allActive(): List<CanonicalMemory>

    /**
     * Blanks every content column of a row, marks it DELETED and takes it out of retrieval.
     */
    @Query("UPDATE canonical_memory SET status = 'DELETED', summary = '', subject = '', predicate = '', objectValue = '', embedding = NULL, displayText = NULL, tags = '', recurringMonthDay = NULL, eventDate = NULL, personId = NULL, sourceConversationRef = NULL, retrievalEnabled = 0, updatedAt = :now WHERE id = :id")
    suspend fun wipe(id: String, now: Long)

    /** Memories that are not ACTIVE (DELETED or SUPERSEDED). */
    @Query("SELECT * FROM canonical_memory WHERE status != 'ACTIVE'")
    suspend fun allNotActive(): List<CanonicalMemory>

    /**
     * Returns the row whatever its status, DELETED and SUPERSEDED included.
     */
    @Query("SELECT * FROM canonical_memory WHERE id = :id")
    suspend fun findById(id: String): CanonicalMemory?

    @Query("UPDATE canonical_memory SET status = 'DELETED', updatedAt = :now WHERE id = :id")
    suspend fun softDelete(id: String, now: Long)

    /** All ACTIVE rows opted into search. Narrower than allActive. */
    @Query("SELECT * FROM canonical_memory WHERE status = 'ACTIVE' AND retrievalEnabled = 1")
    suspend fun allActiveRetrievable(): List<CanonicalMemory>

    /** All non-DELETED rows, SUPERSEDED rows included. */
    @Query("SELECT * FROM canonical_memory WHERE status != 'DELETED'")
    suspend fun allNonDeleted(): List<CanonicalMemory>

    /** Sets the search flag on every row. */
    @Query("UPDATE canonical_memory SET retrievalEnabled = :enabled")
    suspend fun setRetrievalEnabledForAll(enabled: Boolean)

    /** Sets the search flag on ACTIVE rows only. */
    @Query("UPDATE canonical_memory SET retrievalEnabled = :enabled WHERE status = 'ACTIVE'")
    suspend fun setActiveRetrievalEnabled(enabled: Boolean)

    /** ACTIVE rows opted into search that are linked to the given person. */
    @Query("SELECT * FROM canonical_memory WHERE status = 'ACTIVE' AND retrievalEnabled = 1 AND personId = :personId")
    suspend fun findActiveByPerson(personId: String): List<CanonicalMemory>

    @Query("SELECT * FROM canonical_memory WHERE status = 'ACTIVE' AND predicate = :predicate")
    suspend fun findActiveByPredicate(predicate: String): List<CanonicalMemory>

    /**
     * ACTIVE rows with the same subject and predicate but another objectValue.
     */
    @Query("SELECT * FROM canonical_memory WHERE status = 'ACTIVE' AND subject = :subject AND predicate = :predicate AND objectValue != :excludingObjectValue")
    suspend fun findActiveContradicting(subject: String, predicate: String, excludingObjectValue: String): List<CanonicalMemory>

    /**
     * Substring match on the stored tag text, so a tag also matches inside a longer tag.
     */
    @Query("SELECT * FROM canonical_memory WHERE status = 'ACTIVE' AND tags LIKE '%' || :tag || '%'")
    suspend fun activeByTag(tag: String): List<CanonicalMemory>

    /** ACTIVE rows opted into search in a single namespace. */
    @Query("SELECT * FROM canonical_memory WHERE status = 'ACTIVE' AND retrievalEnabled = 1 AND namespace = :namespace")
    suspend fun activeByNamespace(namespace: String): List<CanonicalMemory>
}
