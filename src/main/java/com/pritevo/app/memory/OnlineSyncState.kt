package com.pritevo.app.memory

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Estado local de sincronización online de un recuerdo.
 */
@Entity(tableName = "online_sync_state")
data class OnlineSyncState(
    @PrimaryKey val memoryId: String,
    /** true = ya sincronizado. */
    val synced: Boolean = false,
    val lastAttempt: Long? = null,
    /** Último error legible o null si éxito. */
    val errorMessage: String? = null,
    val retryCount: Int = 0
)
