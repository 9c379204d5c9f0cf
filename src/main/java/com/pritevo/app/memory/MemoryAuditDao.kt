/*
 * Room access that inserts one MemoryAuditEntry per call.
 */
package com.pritevo.app.memory

import androidx.room.Dao
import androidx.room.Insert

@Dao
interface MemoryAuditDao {
    @Insert
    suspend fun insert(entry: MemoryAuditEntry)
}
