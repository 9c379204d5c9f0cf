/*
 * Room access to journal_pattern rows: saves a pattern, lists the active ones and finds one by its
 * source journal event.
 */
package com.pritevo.app.memory

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface JournalPatternDao {

    /**
     * An existing id makes REPLACE overwrite that row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(pattern: JournalPattern)

    @Query("SELECT * FROM journal_pattern WHERE active = 1")
    suspend fun activePatterns(): List<JournalPattern>

    /**
     * Returns null when nothing matches.
     */
    @Query("SELECT * FROM journal_pattern WHERE journalEventId = :journalEventId LIMIT 1")
    suspend fun findByJournalEventId(journalEventId: String): JournalPattern?

}
