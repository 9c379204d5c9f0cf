package com.pritevo.app.proactive

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import com.pritevo.app.host.ConsentScope

@Dao
interface TriggerCandidateDao {
    /**
     * A second upsert with the same id replaces the whole row, so callers must carry over every
     * field they mean to keep, including status.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(candidate: TriggerCandidate)

    @Query("SELECT * FROM trigger_candidates WHERE id = :id")
    suspend fun get(id: String): TriggerCandidate?

    @Query("SELECT * FROM trigger_candidates WHERE status = 'DEFERRED'")
    suspend fun deferredCandidates(): List<TriggerCandidate>

    /**
     * Counts by scheduledAt, while the rejection and counter queries below cut off by createdAt.
     */
    @Query("SELECT COUNT(*) FROM trigger_candidates WHERE category = :category AND status = 'DELIVERED' AND scheduledAt >= :sinceMillis")
    suspend fun deliveredTodayCount(category: ConsentScope, sinceMillis: Long): Int

    /**
     * Equality on sourceReferenceId never matches a NULL column, so candidates without a reference
     * are never found here or by the other reference queries.
     */
    @Query("SELECT * FROM trigger_candidates WHERE status IN ('PENDING', 'DEFERRED') AND sourceType = :sourceType AND sourceReferenceId = :sourceReferenceId AND scheduledAt = :scheduledAt LIMIT 1")
    suspend fun findBySource(sourceType: TriggerSourceType, sourceReferenceId: String, scheduledAt: Long): TriggerCandidate?

    @Query("SELECT * FROM trigger_candidates WHERE status = 'PENDING' AND scheduledAt > :fromMillis ORDER BY scheduledAt ASC")
    suspend fun upcomingCandidates(fromMillis: Long): List<TriggerCandidate>

    @Query("SELECT * FROM trigger_candidates WHERE sourceType = :sourceType AND sourceReferenceId = :sourceReferenceId AND status = 'PENDING'")
    suspend fun findPendingBySourceReference(sourceType: TriggerSourceType, sourceReferenceId: String): List<TriggerCandidate>

    @Query("SELECT * FROM trigger_candidates WHERE sourceType = :sourceType AND status = 'PENDING'")
    suspend fun pendingBySourceType(sourceType: TriggerSourceType): List<TriggerCandidate>

    @Query("SELECT * FROM trigger_candidates WHERE sourceType = :sourceType AND sourceReferenceId = :sourceReferenceId AND status = 'PENDING'")
    suspend fun pendingBySource(sourceType: TriggerSourceType, sourceReferenceId: String): List<TriggerCandidate>

    @Query("SELECT * FROM trigger_candidates WHERE sourceType = :sourceType AND status = 'PENDING' AND scheduledAt = :scheduledAt LIMIT 1")
    suspend fun findBySourceTypeAndTime(sourceType: TriggerSourceType, scheduledAt: Long): TriggerCandidate?

    @Query("SELECT * FROM trigger_candidates WHERE sourceType = :sourceType AND sourceReferenceId = :sourceReferenceId")
    suspend fun findAllBySourceReference(sourceType: TriggerSourceType, sourceReferenceId: String): List<TriggerCandidate>

    /**
     * Only unresolved rows are retired; delivered, missed or rejected rows for the same source
     * keep their status.
     */
    @Query("UPDATE trigger_candidates SET status = 'RETIRED' WHERE sourceType = :sourceType AND sourceReferenceId = :sourceReferenceId AND status IN ('PENDING', 'DEFERRED') AND id != :excludingId")
    suspend fun cancelPendingSiblings(sourceType: TriggerSourceType, sourceReferenceId: String, excludingId: String)

    /**
     * Leaves one unresolved row per type and time, whatever its sourceReferenceId.
     */
    @Query("UPDATE trigger_candidates SET status = 'RETIRED' WHERE sourceType = :sourceType AND status IN ('PENDING', 'DEFERRED') AND scheduledAt = :scheduledAt AND id != :keepId")
    suspend fun cancelPendingInSlot(sourceType: TriggerSourceType, scheduledAt: Long, keepId: String)

    /**
     * BETWEEN includes both bounds.
     */
    @Query("SELECT COUNT(*) > 0 FROM trigger_candidates WHERE sourceType = :sourceType AND status IN ('PENDING', 'DEFERRED') AND scheduledAt BETWEEN :sinceMillis AND :untilMillis")
    suspend fun hasUnresolvedWellbeingCheckIn(sourceType: TriggerSourceType, sinceMillis: Long, untilMillis: Long): Boolean

    // Counter queries read from the durable candidate rows.

    @Query(
        """
        SELECT * FROM trigger_candidates
        WHERE sourceType = :sourceType
          AND status IN ('DELIVERED', 'MISSED')
          AND createdAt >= :since
        ORDER BY createdAt DESC
        """
    )
    /**
     * Returns MISSED rows as well as DELIVERED ones, newest first.
     */
    suspend fun deliveredBySourceTypeSince(sourceType: TriggerSourceType, since: Long): List<TriggerCandidate>

    /** Settled candidates of one type since a cutoff. */
    @Query(
        """
        SELECT * FROM trigger_candidates
        WHERE sourceType = :sourceType
          AND status IN ('DELIVERED', 'REJECTED')
          AND createdAt >= :since
        """
    )
    suspend fun settledBySourceTypeSince(sourceType: TriggerSourceType, since: Long): List<TriggerCandidate>

    @Query("SELECT COUNT(*) > 0 FROM trigger_candidates WHERE sourceType = :sourceType AND sourceReferenceId = :sourceReferenceId AND status = 'REJECTED' AND createdAt >= :sinceMillis")
    suspend fun wasRejectedToday(sourceType: TriggerSourceType, sourceReferenceId: String, sinceMillis: Long): Boolean

    /**
     * Lower bound inclusive, upper exclusive; every status except DELIVERED and MISSED is
     * returned, including RETIRED and REJECTED.
     */
    @Query("SELECT * FROM trigger_candidates WHERE scheduledAt >= :sinceMillis AND scheduledAt < :untilMillis AND status NOT IN ('DELIVERED', 'MISSED')")
    suspend fun neverAskedBetween(sinceMillis: Long, untilMillis: Long): List<TriggerCandidate>

    /**
     * Filtered by createdAt, so a row created before the cutoff and retired later is left out.
     */
    @Query("SELECT id FROM trigger_candidates WHERE status = 'RETIRED' AND createdAt >= :sinceMillis")
    suspend fun retiredIdsSince(sinceMillis: Long): List<String>
}
