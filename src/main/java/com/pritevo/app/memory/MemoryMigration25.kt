package com.pritevo.app.memory

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * v24 -> v25 Memory Foundation migration.
 *
 * Adds `canonical_memory.displayText`, `memory_candidate.displayText` and
 * `memory_candidate.supersedesMemoryId` (all nullable TEXT), then scrubs the content of deleted
 * memories and of closed candidates.
 */
internal val MIGRATION_24_25 = object : Migration(24, 25) {
    // Scrubbed rows are kept with their status, and only their content is cleared. Candidates in
    // any other status are untouched. A person still linked to an ACTIVE or SUPERSEDED memory
    // survives the delete.
    override fun migrate(db: SupportSQLiteDatabase) {
        // These columns must exist before the updates below, which set displayText and
        // supersedesMemoryId.
        db.execSQL("ALTER TABLE canonical_memory ADD COLUMN displayText TEXT")
        db.execSQL("ALTER TABLE memory_candidate ADD COLUMN displayText TEXT")
        db.execSQL("ALTER TABLE memory_candidate ADD COLUMN supersedesMemoryId TEXT")
        // Remove persons referenced only by deleted memories, before their personId is cleared below.
        db.execSQL(
            "DELETE FROM person WHERE id IN (SELECT personId FROM canonical_memory " +
                "WHERE status = 'DELETED' AND personId IS NOT NULL) " +
                "AND NOT EXISTS (SELECT 1 FROM canonical_memory c " +
                "WHERE c.personId = person.id AND c.status IN ('ACTIVE', 'SUPERSEDED'))",
        )

        // Clear the content of deleted memories; ACTIVE and SUPERSEDED rows are not touched.
        db.execSQL(
            "UPDATE canonical_memory SET summary = '', subject = '', predicate = '', objectValue = '', " +
                "embedding = NULL, displayText = NULL, tags = '', recurringMonthDay = NULL, eventDate = NULL, " +
                "personId = NULL, sourceConversationRef = NULL, retrievalEnabled = 0 " +
                "WHERE status = 'DELETED'",
        )
        // Clear the content of candidates that are no longer pending.
        db.execSQL(
            "UPDATE memory_candidate SET proposedSubject = '', proposedPredicate = '', proposedObject = '', " +
                "sourceText = '', displayText = NULL, supersedesMemoryId = NULL " +
                "WHERE status IN ('ACCEPTED', 'REJECTED', 'EXPIRED')",
        )
    }
}
