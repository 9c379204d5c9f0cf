package com.pritevo.app.memory

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface CommitmentDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun insert(commitment: Commitment)
    /**
     * Earliest due first; undated commitments sort first, since SQLite puts NULL before any value.
     */
    @Query("SELECT * FROM commitment WHERE state = 'OPEN' ORDER BY dueAt ASC")
    suspend fun openOnes(): List<Commitment>
    /**
     * Substring match on the lowercased description of appointments; q is not lowercased. An
     * empty query matches every appointment, and % or _ in the query act as wildcards.
     */
    @Query("SELECT * FROM commitment WHERE kind = 'APPOINTMENT' AND lower(description) LIKE '%' || :q || '%' ORDER BY dueAt")
    suspend fun search(q: String): List<Commitment>
    /**
     * OPEN appointments only. BETWEEN includes both ends, and rows with a null dueAt never match.
     */
    @Query("SELECT * FROM commitment WHERE kind = 'APPOINTMENT' AND state = 'OPEN' AND dueAt BETWEEN :from AND :to ORDER BY dueAt")
    suspend fun between(from: Long, to: Long): List<Commitment>
    @Query("UPDATE commitment SET state = :state, completedAt = :completedAt WHERE id = :id")
    suspend fun updateState(id: String, state: CommitmentState, completedAt: Long?)
    @Query("SELECT * FROM commitment WHERE id = :id LIMIT 1")
    suspend fun getById(id: String): Commitment?
    @Query("UPDATE commitment SET endAt = :endAt WHERE id = :id")
    suspend fun updateEnd(id: String, endAt: Long?)
    /**
     * The kind and state literals must equal enum names, so renaming a constant silently breaks
     * these queries.
     */
    @Query("SELECT * FROM commitment WHERE kind = 'APPOINTMENT' AND state != 'CANCELLED'")
    suspend fun appointmentsNotCancelled(): List<Commitment>
    @Query("SELECT * FROM commitment WHERE kind = 'APPOINTMENT' AND dueAt BETWEEN :from AND :to ORDER BY dueAt")
    suspend fun appointmentsBetween(from: Long, to: Long): List<Commitment>
    /**
     * Deletes every appointment that search(q) would list. If nothing matches, nothing is deleted.
     */
    @Query("DELETE FROM commitment WHERE kind = 'APPOINTMENT' AND lower(description) LIKE '%' || :q || '%'")
    suspend fun deleteByQuery(q: String)
}
