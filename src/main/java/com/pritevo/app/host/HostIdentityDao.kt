/*
 * Reads and replaces the single host identity row.
 */
package com.pritevo.app.host

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface HostIdentityDao {
    /**
     * Returns null until a "local_host" row exists; upsert overwrites any row with the same id.
     */
    @Query("SELECT * FROM host_identity WHERE id = 'local_host' LIMIT 1")
    suspend fun get(): HostIdentity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(identity: HostIdentity)
}
