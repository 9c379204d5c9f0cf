/*
 * Room data access for activity_log: inserts events, reads them in ascending timestamp order from
 * an inclusive cutoff, and deletes older rows.
 */
package com.pritevo.app.wellness

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface ActivityEventDao {
    @Insert
    suspend fun insert(event: ActivityEvent)

    @Query("SELECT * FROM activity_log WHERE timestamp >= :since ORDER BY timestamp ASC")
    suspend fun since(since: Long): List<ActivityEvent>

    @Query("SELECT * FROM activity_log WHERE timestamp >= :since ORDER BY timestamp ASC")
    suspend fun forBaseline(since: Long): List<ActivityEvent>

    /**
     * The strict less-than keeps rows stamped exactly at the cutoff.
     */
    @Query("DELETE FROM activity_log WHERE timestamp < :before")
    suspend fun deleteOlderThan(before: Long)
}
