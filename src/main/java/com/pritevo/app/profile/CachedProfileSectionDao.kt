/*
 * Room data-access interface for cached profile sections keyed by domain: writes replace by
 * domain, reads fetch one section or all.
 */
package com.pritevo.app.profile

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface CachedProfileSectionDao {
    /**
     * A repeat domain overwrites its existing row instead of failing on the primary key.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(section: CachedProfileSection)

    /**
     * Returns null when no row matches.
     */
    @Query("SELECT * FROM cached_profile_section WHERE domain = :domain LIMIT 1")
    suspend fun get(domain: String): CachedProfileSection?

    @Query("SELECT * FROM cached_profile_section")
    suspend fun all(): List<CachedProfileSection>
}
