/*
 * Room data access for the blocked_contacts table; its queries compare senderName exactly as
 * stored, while the tolerant name and phone matching lives separately in BlockedContacts, which
 * works on an already loaded list.
 */
package com.pritevo.app.shield

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/** Block CRUD + lookup. */
@Dao
interface BlockedContactDao {
    /**
     * An id of 0 makes Room generate a new one, so blocking the same sender twice adds a second
     * row; REPLACE only overwrites when an existing id is passed.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(contact: BlockedContact): Long

    @Query("DELETE FROM blocked_contacts WHERE id = :id")
    suspend fun delete(id: Int)

    @Query("DELETE FROM blocked_contacts WHERE senderName = :senderName AND channel = :channel")
    suspend fun deleteBySenderAndChannel(senderName: String, channel: String)

    /**
     * Newest blocks come first.
     */
    @Query("SELECT * FROM blocked_contacts ORDER BY blockedAt DESC")
    suspend fun getAll(): List<BlockedContact>

    @Query("SELECT * FROM blocked_contacts WHERE senderName = :senderName")
    suspend fun getBySender(senderName: String): List<BlockedContact>

    /**
     * This is an exact, case-sensitive match, so "Alice" does not find a row stored as "alice".
     */
    @Query("SELECT EXISTS(SELECT 1 FROM blocked_contacts WHERE senderName = :senderName)")
    suspend fun isBlocked(senderName: String): Boolean
}
