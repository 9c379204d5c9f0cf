package com.pritevo.app.memory

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface CommitmentDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun insert(commitment: Commitment)
    /**
     * Undated commitments sort last, then earliest due first; ties go to the newest created.
     */
    @Query("SELECT * FROM commitments WHERE state = 'OPEN' ORDER BY dueAt IS NULL, dueAt ASC, createdAt DESC")
    suspend fun openOnes(): List<Commitment>
    /**
     * Case-insensitive substring match. An empty query matches every row, and % or _ in the query
     * act as wildcards.
     */
    @Query("SELECT * FROM commitments WHERE lower(description) LIKE '%' || lower(:q) || '%' ORDER BY createdAt DESC")
    suspend fun search(q: String): List<Commitment>
    /**
     * BETWEEN includes both ends, and rows with a null dueAt never match.
     */
    @Query("SELECT * FROM commitments WHERE dueAt BETWEEN :from AND :to ORDER BY dueAt ASC")
    suspend fun between(from: Long, to: Long): List<Commitment>
    @Query("UPDATE commitments SET state = :state, completedAt = :completedAt WHERE id = :id")
    suspend fun updateState(id: String, state: CommitmentState, completedAt: Long?)
    @Query("SELECT * FROM commitments WHERE id = :id")
    suspend fun getById(id: String): Commitment?
    @Query("UPDATE commitments SET endAt = :endAt WHERE id = :id")
    suspend fun updateEnd(id: String, endAt: Long?)
    /**
     * The kind and state literals must equal enum names, so renaming a constant silently breaks
     * these queries.
     */
    @Query("SELECT * FROM commitments WHERE kind = 'APPOINTMENT' AND state != 'CANCELLED' ORDER BY dueAt ASC")
    suspend fun appointmentsNotCancelled(): List<Commitment>
    @Query("SELECT * FROM commitments WHERE kind = 'APPOINTMENT' AND state != 'CANCELLED' AND dueAt BETWEEN :from AND :to ORDER BY dueAt ASC")
    suspend fun appointmentsBetween(from: Long, to: Long): List<Commitment>
    /**
     * Deletes at most one match: the earliest due, with undated rows last. If nothing matches,
     * nothing is deleted.
     */
    @Query("DELETE FROM commitments WHERE id IN (SELECT id FROM commitments WHERE lower(description) LIKE '%' || lower(:q) || '%' ORDER BY dueAt IS NULL, dueAt ASC LIMIT 1)")
    suspend fun deleteByQuery(q: String)
}
