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

    @Query("SELECT * FROM trigger_candidate WHERE id = :id LIMIT 1")
    suspend fun get(id: String): TriggerCandidate?

    @Query("SELECT * FROM trigger_candidate WHERE status = 'DEFERRED'")
    suspend fun deferredCandidates(): List<TriggerCandidate>

    /**
     * Counts by createdAt, while the settled and retired counters below cut off by scheduledAt.
     */
    @Query("SELECT COUNT(*) FROM trigger_candidate WHERE category = :category AND status = 'DELIVERED' AND createdAt >= :sinceMillis")
    suspend fun deliveredTodayCount(category: ConsentScope, sinceMillis: Long): Int

    /**
     * Equality on sourceReferenceId never matches a NULL column, so candidates without a reference
     * are never found here or by the other reference queries. Any status matches.
     */
    @Query("SELECT * FROM trigger_candidate WHERE sourceType = :sourceType AND sourceReferenceId = :sourceReferenceId AND scheduledAt = :scheduledAt LIMIT 1")
    suspend fun findBySource(sourceType: TriggerSourceType, sourceReferenceId: String, scheduledAt: Long): TriggerCandidate?

    @Query("SELECT * FROM trigger_candidate WHERE status IN ('PENDING', 'ELIGIBLE', 'DEFERRED') AND scheduledAt >= :fromMillis")
    suspend fun upcomingCandidates(fromMillis: Long): List<TriggerCandidate>

    @Query("SELECT * FROM trigger_candidate WHERE sourceType = :sourceType AND sourceReferenceId = :sourceReferenceId AND status IN ('PENDING', 'ELIGIBLE', 'DEFERRED')")
    suspend fun findPendingBySourceReference(sourceType: TriggerSourceType, sourceReferenceId: String): List<TriggerCandidate>

    @Query("SELECT * FROM trigger_candidate WHERE sourceType = :sourceType AND status IN ('PENDING', 'ELIGIBLE', 'DEFERRED')")
    suspend fun pendingBySourceType(sourceType: TriggerSourceType): List<TriggerCandidate>

    @Query("SELECT * FROM trigger_candidate WHERE sourceType = :sourceType AND sourceReferenceId = :sourceReferenceId AND status IN ('PENDING', 'ELIGIBLE', 'DEFERRED')")
    suspend fun pendingBySource(sourceType: TriggerSourceType, sourceReferenceId: String): List<TriggerCandidate>

    @Query("SELECT * FROM trigger_candidate WHERE sourceType = :sourceType AND scheduledAt = :scheduledAt AND status IN ('PENDING', 'ELIGIBLE', 'DEFERRED', 'DELIVERED') LIMIT 1")
    suspend fun findBySourceTypeAndTime(sourceType: TriggerSourceType, scheduledAt: Long): TriggerCandidate?

    @Query("SELECT * FROM trigger_candidate WHERE sourceType = :sourceType AND sourceReferenceId = :sourceReferenceId")
    suspend fun findAllBySourceReference(sourceType: TriggerSourceType, sourceReferenceId: String): List<TriggerCandidate>

    /**
     * Only unresolved rows expire; delivered, suppressed or expired rows for the same source
     * keep their status.
     */
    @Query("UPDATE trigger_candidate SET status = 'EXPIRED' WHERE sourceType = :sourceType AND sourceReferenceId = :sourceReferenceId AND id != :excludingId AND status IN ('PENDING', 'ELIGIBLE', 'DEFERRED')")
    suspend fun cancelPendingSiblings(sourceType: TriggerSourceType, sourceReferenceId: String, excludingId: String)

    /**
     * Leaves one unresolved row per type and time, whatever its sourceReferenceId.
     */
    @Query("UPDATE trigger_candidate SET status = 'EXPIRED' WHERE sourceType = :sourceType AND scheduledAt = :scheduledAt AND id != :keepId AND status IN ('PENDING', 'ELIGIBLE', 'DEFERRED')")
    suspend fun cancelPendingInSlot(sourceType: TriggerSourceType, scheduledAt: Long, keepId: String)

    /**
     * A DELIVERED check-in created in [sinceMillis, untilMillis) that no interaction marked as
     * improved.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM trigger_candidate WHERE sourceType = :sourceType AND status = 'DELIVERED' AND createdAt >= :sinceMillis AND createdAt < :untilMillis AND id NOT IN (SELECT triggerId FROM proactive_interaction WHERE resolvedAction = 'wellbeing.mark_improved'))")
    suspend fun hasUnresolvedWellbeingCheckIn(sourceType: TriggerSourceType, sinceMillis: Long, untilMillis: Long): Boolean

    // Counter queries read from the durable candidate rows.

    @Query(
        """
        SELECT * FROM trigger_candidate
        WHERE sourceType = :sourceType
          AND status = 'DELIVERED'
          AND scheduledAt >= :since
        """
    )
    /**
     * DELIVERED rows scheduled since the cutoff, in no set order.
     */
    suspend fun deliveredBySourceTypeSince(sourceType: TriggerSourceType, since: Long): List<TriggerCandidate>

    /** Settled candidates of one type since a cutoff. */
    @Query(
        """
        SELECT * FROM trigger_candidate
        WHERE sourceType = :sourceType
          AND status IN ('DELIVERED', 'EXPIRED')
          AND scheduledAt >= :since
        """
    )
    suspend fun settledBySourceTypeSince(sourceType: TriggerSourceType, since: Long): List<TriggerCandidate>

    @Query("SELECT EXISTS(SELECT 1 FROM trigger_candidate WHERE sourceType = :sourceType AND sourceReferenceId = :sourceReferenceId AND status = 'SUPPRESSED' AND createdAt >= :sinceMillis)")
    suspend fun wasRejectedToday(sourceType: TriggerSourceType, sourceReferenceId: String, sinceMillis: Long): Boolean

    /**
     * Lower bound inclusive, upper exclusive; only PENDING and DEFERRED rows are returned.
     */
    @Query("SELECT * FROM trigger_candidate WHERE status IN ('PENDING', 'DEFERRED') AND scheduledAt >= :sinceMillis AND scheduledAt < :untilMillis")
    suspend fun neverAskedBetween(sinceMillis: Long, untilMillis: Long): List<TriggerCandidate>

    /**
     * EXPIRED and SUPPRESSED rows, filtered by scheduledAt.
     */
    @Query("SELECT id FROM trigger_candidate WHERE status IN ('EXPIRED', 'SUPPRESSED') AND scheduledAt >= :sinceMillis")
    suspend fun retiredIdsSince(sinceMillis: Long): List<String>
}
