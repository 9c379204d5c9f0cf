/*
 * Consecutive Room migrations, from 10 up to 17 and from 21 up to 23, each adding tables or
 * columns to the memory schema. Room runs them one after another by version number. Two of them
 * also move data: 14→15 turns agenda rows into open APPOINTMENT commitments and drops agenda, and
 * 21→22 merges duplicate persons using the groups returned by DuplicatePersonMerge.plan. The
 * online_sync_state table created first is the one 21→22 later writes to, so that re-marked facts
 * are offered for synchronisation again.
 */
package com.pritevo.app.memory

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

val MIGRATION_10_11 = object : Migration(10, 11) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // Holds at most one sync row per memory because memoryId is the primary key. This is what
        // lets INSERT OR REPLACE in 21→22 reset an existing row instead of adding a second one.
        db.execSQL(
            """CREATE TABLE IF NOT EXISTS `online_sync_state` (
    `memoryId` TEXT NOT NULL, `synced` INTEGER NOT NULL, `lastAttempt` INTEGER,
    `errorMessage` TEXT, `retryCount` INTEGER NOT NULL,
    PRIMARY KEY(`memoryId`)
)""",
        )
    }
}

val MIGRATION_11_12 = object : Migration(11, 12) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // Added without a default, so every existing fact gets a NULL embedding.
        db.execSQL("ALTER TABLE canonical_memory ADD COLUMN embedding TEXT")
    }
}

val MIGRATION_12_13 = object : Migration(12, 13) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // SQLite needs a default to add a NOT NULL column to a table that already has rows, so
        // every existing person gets 'OVERIG'.
        db.execSQL("ALTER TABLE person ADD COLUMN relationCategory TEXT NOT NULL DEFAULT 'OVERIG'")
        db.execSQL("ALTER TABLE canonical_memory ADD COLUMN recurringMonthDay TEXT")
        db.execSQL("ALTER TABLE canonical_memory ADD COLUMN eventDate INTEGER")
    }
}

val MIGRATION_13_14 = object : Migration(13, 14) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // Mirrors the eventDate and recurringMonthDay columns added to canonical_memory in 12→13,
        // plus a relation hint. All three are NULL for existing candidates.
        db.execSQL("ALTER TABLE memory_candidate ADD COLUMN eventDate INTEGER")
        db.execSQL("ALTER TABLE memory_candidate ADD COLUMN recurringMonthDay TEXT")
        db.execSQL("ALTER TABLE memory_candidate ADD COLUMN relationCategoryHint TEXT")
    }
}

val MIGRATION_14_15 = object : Migration(14, 15) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // Bestaande agenda-items worden open afspraken in commitment; daarna verdwijnt de agenda-tabel.
        val now = System.currentTimeMillis()
        // Cursor columns are read by position, so 0, 1 and 2 must follow the SELECT order. The
        // agenda id is reused unchanged as the commitment id, and every copied row gets the same
        // createdAt taken from now. use closes the cursor even if an insert throws.
        db.query("SELECT id, title, whenEpochMillis FROM agenda").use { cursor ->
            while (cursor.moveToNext()) {
                db.execSQL(
                    "INSERT INTO commitment\n" +
                        "(id, description, dueAt, kind, sourceMemoryId, state, createdAt, completedAt)\n" +
                        "VALUES (?, ?, ?, 'APPOINTMENT', NULL, 'OPEN', ?, NULL)",
                    arrayOf<Any?>(cursor.getString(0), cursor.getString(1), cursor.getLong(2), now),
                )
            }
        }
        // Runs only after the loop has copied every agenda row and the cursor is closed.
        db.execSQL("DROP TABLE agenda")
    }
}

val MIGRATION_15_16 = object : Migration(15, 16) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // Every existing fact is marked LIKELY_STABLE.
        db.execSQL(
            "ALTER TABLE canonical_memory ADD COLUMN stability TEXT NOT NULL DEFAULT 'LIKELY_STABLE'",
        )
    }
}

val MIGRATION_16_17 = object : Migration(16, 17) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // Holds one row per journal event, recording the time it was processed.
        db.execSQL(
            """CREATE TABLE IF NOT EXISTS `journal_sync_state` (
    `journalEventId` TEXT NOT NULL, `processedAt` INTEGER NOT NULL,
    PRIMARY KEY(`journalEventId`)
)""",
        )
        // The active column defaults to 1, so patterns are enabled unless stored otherwise.
        db.execSQL(
            """CREATE TABLE IF NOT EXISTS `journal_pattern` (
    `id` TEXT NOT NULL, `journalEventId` TEXT NOT NULL, `description` TEXT NOT NULL,
    `spokenMessage` TEXT NOT NULL, `visualMessage` TEXT NOT NULL, `timeOfDay` TEXT NOT NULL,
    `daysOfWeek` TEXT NOT NULL, `active` INTEGER NOT NULL DEFAULT 1, `createdAt` INTEGER NOT NULL,
    PRIMARY KEY(`id`)
)""",
        )
    }
}

/**
 * Voegt dubbele personen samen zoals [DuplicatePersonMerge] plant: de feiten van de weg te halen
 * personen gaan naar de behouden persoon, waarna dubbele feiten van die persoon als vervangen
 * gemarkeerd worden.
 */
val MIGRATION_21_22 = object : Migration(21, 22) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // Each row carries a flag that is true when the person has at least one CIRCLE_PAIRING
        // fact. A count of 2 gives true and a count of 0 gives false. DuplicatePersonMerge.plan
        // uses these rows to pick which person to keep.
        val rows = mutableListOf<DuplicatePersonMerge.PersonRow>()
        db.query(
            "SELECT p.id, p.displayName, p.createdAt, " +
                "(SELECT COUNT(*) FROM canonical_memory m WHERE m.personId = p.id " +
                " AND m.captureMethod = 'CIRCLE_PAIRING') AS paired FROM person p",
        ).use { cursor ->
            while (cursor.moveToNext()) {
                rows += DuplicatePersonMerge.PersonRow(
                    cursor.getString(0),
                    cursor.getString(1),
                    cursor.getLong(2),
                    cursor.getInt(3) > 0,
                )
            }
        }
        // Facts are moved to the kept person before the duplicate row is deleted, so no fact keeps
        // a personId whose person no longer exists.
        DuplicatePersonMerge.plan(rows).forEach { group ->
            for (dead in group.remove) {
                // Feiten overhevelen naar de behouden persoon, dan de leeggelopen personrij weg.
                db.execSQL(
                    "UPDATE canonical_memory SET personId = ? WHERE personId = ?",
                    arrayOf<Any?>(group.keep.id, dead.id),
                )
                db.execSQL("DELETE FROM person WHERE id = ?", arrayOf<Any?>(dead.id))
            }
            // Per predicate en waarde blijft het actieve feit met de laagste id staan; de rest wordt
            // opnieuw voor synchronisatie aangeboden en als vervangen gemarkeerd.
            db.execSQL(
                "INSERT OR REPLACE INTO online_sync_state (memoryId, synced, lastAttempt, errorMessage, retryCount) " +
                    "SELECT id, 0, NULL, NULL, 0 FROM canonical_memory " +
                    "WHERE personId = ? AND status = 'ACTIVE' " +
                    "AND id NOT IN (SELECT MIN(id) FROM canonical_memory WHERE personId = ? AND status = 'ACTIVE' " +
                    "GROUP BY predicate, lower(objectValue))",
                arrayOf<Any?>(group.keep.id, group.keep.id),
            )
            // This must run after the sync INSERT, because both statements select ACTIVE rows and
            // after this UPDATE the duplicates are no longer ACTIVE. Example: active hobby facts
            // with ids a1 "Tennis", b2 "tennis" and c3 "golf" group as tennis {a1, b2} and golf
            // {c3}. a1 and c3 stay ACTIVE, and b2 becomes SUPERSEDED. MIN on TEXT ids compares
            // them as strings.
            db.execSQL(
                "UPDATE canonical_memory SET status = 'SUPERSEDED' " +
                    "WHERE personId = ? AND status = 'ACTIVE' " +
                    "AND id NOT IN (SELECT MIN(id) FROM canonical_memory WHERE personId = ? AND status = 'ACTIVE' " +
                    "GROUP BY predicate, lower(objectValue))",
                arrayOf<Any?>(group.keep.id, group.keep.id),
            )
            // Onderwerp van alle feiten gelijkzetten aan de naam van de behouden persoon.
            db.execSQL("UPDATE canonical_memory SET subject = ? WHERE personId = ?", arrayOf<Any?>(group.keep.displayName, group.keep.id))
        }
    }
}

val MIGRATION_22_23 = object : Migration(22, 23) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // Existing patterns get NULL for spokenVariations.
        db.execSQL("ALTER TABLE journal_pattern ADD COLUMN spokenVariations TEXT DEFAULT NULL")
    }
}
