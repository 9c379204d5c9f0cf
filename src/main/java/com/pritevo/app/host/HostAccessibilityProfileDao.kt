/*
 * Declares Room reads and writes for the one local host accessibility profile row: saving replaces
 * any conflicting row, and reading returns that row or null.
 */
package com.pritevo.app.host

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface HostAccessibilityProfileDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(profile: HostAccessibilityProfile)

    @Query("SELECT * FROM host_accessibility_profile WHERE id = 'local_host' LIMIT 1")
    suspend fun get(): HostAccessibilityProfile?
}
