/*
 * Room row that marks one journal event id as processed, with its time.
 */
package com.pritevo.app.memory

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "journal_sync_state")
data class JournalSyncState(
    @PrimaryKey val journalEventId: String,
    val processedAt: Long,
)
