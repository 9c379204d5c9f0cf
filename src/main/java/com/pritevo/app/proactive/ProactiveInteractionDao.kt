package com.pritevo.app.proactive

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface ProactiveInteractionDao {
    /** Interactions currently awaiting a response. */
    @Query("SELECT * FROM proactive_interaction WHERE state = 'AWAITING_RESPONSE' ORDER BY createdAt ASC")
    suspend fun awaitingResponse(): List<ProactiveInteraction>

    /**
     * Oldest first.
     */
    @Query("SELECT * FROM proactive_interaction WHERE triggerId = :triggerId ORDER BY createdAt ASC")
    suspend fun forTrigger(triggerId: String): List<ProactiveInteraction>

    /**
     * Interactions no longer awaiting a response, created since the cutoff.
     */
    @Query("SELECT * FROM proactive_interaction WHERE state != 'AWAITING_RESPONSE' AND createdAt >= :since ORDER BY createdAt ASC")
    suspend fun closedSince(since: Long): List<ProactiveInteraction>

    @Query("SELECT * FROM proactive_interaction WHERE id = :id LIMIT 1")
    suspend fun get(id: String): ProactiveInteraction?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(interaction: ProactiveInteraction)

    /**
     * Has no state guard, so a later response overwrites an earlier one.
     */
    @Query("UPDATE proactive_interaction SET state = 'RESOLVED', resolvedAction = :action, resolvedParameters = :parameters, respondedAt = :respondedAt WHERE id = :id")
    suspend fun resolve(id: String, action: String, parameters: String?, respondedAt: Long)

    @Query("UPDATE proactive_interaction SET state = 'TIMED_OUT' WHERE id = :id")
    suspend fun markTimedOut(id: String)

    /** Puts the trigger's snoozed interactions back to awaiting a response. */
    @Query("UPDATE proactive_interaction SET state = 'AWAITING_RESPONSE', respondedAt = NULL WHERE triggerId = :triggerId AND state != 'AWAITING_RESPONSE' AND resolvedAction LIKE '%snooze%'")
    suspend fun reopenForTrigger(triggerId: String)
}
