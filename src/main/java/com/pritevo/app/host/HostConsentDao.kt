/*
 * Declares Room access to the host_consent table: replacing inserts, a full read, and a status
 * change by scope.
 */
package com.pritevo.app.host

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface HostConsentDao {
    /**
     * REPLACE deletes any conflicting row first, so repeated calls overwrite rather than fail.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entry: HostConsentEntry)

    @Query("SELECT * FROM host_consent")
    suspend fun all(): List<HostConsentEntry>

    /**
     * Leaves the table unchanged when no row has this scope; it never inserts one.
     */
    @Query("UPDATE host_consent SET status = :status WHERE scope = :scope")
    suspend fun setStatus(scope: ConsentScope, status: ConsentState)
}
