/*
 * Room access to the single communication profile row: upsert overwrites any row with the same id,
 * and get returns the local_host row or null.
 */
package com.pritevo.app.host

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface HostCommunicationProfileDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(profile: HostCommunicationProfile)

    @Query("SELECT * FROM host_communication_profile WHERE id = 'local_host' LIMIT 1")
    suspend fun get(): HostCommunicationProfile?
}
