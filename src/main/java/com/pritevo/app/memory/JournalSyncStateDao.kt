/*
 * Room queries for processed-event markers: isProcessed checks whether a row exists for the id,
 * and upsert writes one.
 */
package com.pritevo.app.memory

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert

@Dao
interface JournalSyncStateDao {
    @Upsert
    suspend fun upsert(state: JournalSyncState)

    @Query("SELECT EXISTS(SELECT 1 FROM journal_sync_state WHERE journalEventId = :journalEventId)")
    suspend fun isProcessed(journalEventId: String): Boolean
}
