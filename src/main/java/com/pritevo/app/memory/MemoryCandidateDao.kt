package com.pritevo.app.memory

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

/**
 * Candidate store and stale-candidate purge.
 */
@Dao
interface MemoryCandidateDao {
    /**
     * REPLACE rewrites the whole row for an existing id, so a status or supersedesMemoryId set
     * earlier is overwritten by the new values.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(candidate: MemoryCandidate)

    @Query("SELECT * FROM memory_candidate WHERE id = :id")
    suspend fun findById(id: String): MemoryCandidate?

    /** Open (reviewable) candidates only: PENDING and AWAITING_CONFIRMATION. */
    @Query("SELECT * FROM memory_candidate WHERE status IN ('PENDING','AWAITING_CONFIRMATION') ORDER BY createdAt DESC")
    suspend fun openCandidates(): List<MemoryCandidate>

    /**
     * An unknown id updates no row.
     */
    @Query("UPDATE memory_candidate SET status = :status WHERE id = :id")
    suspend fun updateStatus(id: String, status: CandidateStatus)

    @Query("UPDATE memory_candidate SET supersedesMemoryId = :supersedesMemoryId WHERE id = :id")
    suspend fun setSupersedes(id: String, supersedesMemoryId: String)

    // Clears a candidate's content, leaving only its id/metadata/status.
    @Query("UPDATE memory_candidate SET sourceText = '', displayText = '' WHERE id = :id")
    suspend fun emptyContent(id: String)

    // Clears the content of expired or past-TTL candidates; status and timestamps are kept.
    @Query("UPDATE memory_candidate SET sourceText = '', displayText = '' WHERE status = 'EXPIRED' OR expiresAt <= :now")
    suspend fun emptyStale(now: Long)

    // Marks open candidates past their TTL as expired.
    @Query("UPDATE memory_candidate SET status = 'EXPIRED' WHERE status IN ('PENDING','AWAITING_CONFIRMATION') AND expiresAt <= :now")
    suspend fun markStaleExpired(now: Long)

    /**
     * Clears the content of stale candidates, then marks open candidates past their TTL as expired.
     */
    @Transaction
    suspend fun expireStale(now: Long) {
        // Blanks every row past expiresAt, whatever its status.
        emptyStale(now)
        // Only open rows change status. The transaction commits both updates together or
        // neither.
        markStaleExpired(now)
    }

    /**
     * Finds an open candidate of the same type proposing the same subject, predicate and value,
     * so that a duplicate proposal is not added for review. A different value is not a duplicate.
     */
    @Query(
        "SELECT * FROM memory_candidate WHERE type = :type AND proposedSubject = :subject " +
            "AND proposedPredicate = :predicate AND proposedObject = :objectValue " +
            "AND status IN ('PENDING','AWAITING_CONFIRMATION') LIMIT 1",
    )
    /**
     * Values must match exactly, so callers pass the same normalized strings used at insert. With
     * several matches, an arbitrary one is returned.
     */
    suspend fun findOpenDuplicate(
        type: MemoryType,
        subject: String,
        predicate: String,
        objectValue: String,
    ): MemoryCandidate?
}
