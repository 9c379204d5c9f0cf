/*
 * Declares the suspend queries on quiet_window: insert that replaces by id, windows still open at
 * a time, windows overlapping a half-open range, and removal of ended rows.
 */
package com.pritevo.app.proactive

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface QuietWindowDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(window: QuietWindow)

    @Query("SELECT * FROM quiet_window WHERE endAt > :now ORDER BY startAt")
    suspend fun active(now: Long): List<QuietWindow>

    /** Windows overlapping [from, to). */
    @Query("SELECT * FROM quiet_window WHERE endAt > :from AND startAt < :to ORDER BY startAt")
    suspend fun between(from: Long, to: Long): List<QuietWindow>

    /**
     * Strict comparison: a row whose endAt equals before is kept.
     */
    @Query("DELETE FROM quiet_window WHERE endAt < :before")
    suspend fun deleteEndedBefore(before: Long)
}
