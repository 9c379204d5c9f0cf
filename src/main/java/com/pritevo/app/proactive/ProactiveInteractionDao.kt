package com.pritevo.app.proactive

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface ProactiveInteractionDao {
    /** Interactions currently awaiting a response. */
    @Query("SELECT * FROM proactive_interactions WHERE state = 'AWAITING_RESPONSE' ORDER BY createdAt ASC")
    suspend fun awaitingResponse(): List<ProactiveInteraction>

    /**
     * Newest first.
     */
    @Query("SELECT * FROM proactive_interactions WHERE triggerId = :triggerId ORDER BY createdAt DESC")
    suspend fun forTrigger(triggerId: String): List<ProactiveInteraction>

    /**
     * Filters on createdAt alone, so rows in any state are returned, including ones still awaiting
     * a response.
     */
    @Query("SELECT * FROM proactive_interactions WHERE createdAt >= :since ORDER BY createdAt ASC")
    suspend fun closedSince(since: Long): List<ProactiveInteraction>

    @Query("SELECT * FROM proactive_interactions WHERE id = :id")
    suspend fun get(id: String): ProactiveInteraction?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(interaction: ProactiveInteraction)

    /**
     * The state guard makes only the first response take effect; later responses or one after a
     * timeout change nothing.
     */
    @Query("UPDATE proactive_interactions SET state = 'RESPONSE_RECEIVED', resolvedAction = :action, resolvedParameters = :parameters, respondedAt = :respondedAt WHERE id = :id AND state = 'AWAITING_RESPONSE'")
    suspend fun resolve(id: String, action: String?, parameters: String?, respondedAt: Long)

    /**
     * Leaves a row that already received a response untouched.
     */
    @Query("UPDATE proactive_interactions SET state = 'TIMED_OUT' WHERE id = :id AND state = 'AWAITING_RESPONSE'")
    suspend fun markTimedOut(id: String)

    /** Puts every interaction of the trigger back to awaiting a response. */
    @Query("UPDATE proactive_interactions SET state = 'AWAITING_RESPONSE' WHERE triggerId = :triggerId")
    suspend fun reopenForTrigger(triggerId: String)
}
