/*
 * Room DAO for per-memory online sync rows: getPendingSync returns up to 20 rows that are unsynced
 * with retryCount under 8, oldest lastAttempt first, with NULL attempts first in SQLite, and
 * markSynced changes nothing when no row has that id.
 */
package com.pritevo.app.memory

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert

@Dao
interface OnlineSyncStateDao {
    /**
     * Writes the whole row keyed by memoryId, so the caller must carry over retryCount and
     * lastAttempt itself.
     */
    @Upsert
    suspend fun upsertState(state: OnlineSyncState)

    /** Recuerdos cuyo estado online es "pendiente" (no sincronizados y no agotados los reintentos). */
    @Query("SELECT * FROM online_sync_state WHERE synced = 0 AND retryCount < 8 ORDER BY lastAttempt ASC LIMIT 20")
    suspend fun getPendingSync(): List<OnlineSyncState>

    /**
     * Returns null when no row has this memoryId.
     */
    @Query("SELECT * FROM online_sync_state WHERE memoryId = :id")
    suspend fun get(id: String): OnlineSyncState?

    @Query("UPDATE online_sync_state SET synced = 1, lastAttempt = :now, errorMessage = NULL WHERE memoryId = :id")
    suspend fun markSynced(id: String, now: Long = System.currentTimeMillis())
}
