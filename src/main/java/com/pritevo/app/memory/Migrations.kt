/*
 * Room migration from schema 7 to 8 that creates the memory tables (candidate, canonical memory,
 * person, commitment and audit) and moves every follow_up row into commitment before dropping
 * follow_up. The steps must run in this order: commitment has to exist before the INSERT, and the
 * DROP has to come after the copy, or the follow-up data is lost.
 */
package com.pritevo.app.memory

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

val MIGRATION_7_8 = object : Migration(7, 8) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // IF NOT EXISTS lets these statements pass when a table is already present. Room checks
        // the resulting tables against its entity schema after migrating, so column types,
        // nullability and defaults here have to match the entities exactly.
        db.execSQL("""CREATE TABLE IF NOT EXISTS `memory_candidate` (
    `id` TEXT NOT NULL, `conversationRef` TEXT NOT NULL, `type` TEXT NOT NULL,
    `proposedSubject` TEXT NOT NULL, `proposedPredicate` TEXT NOT NULL, `proposedObject` TEXT NOT NULL,
    `sourceText` TEXT NOT NULL, `captureMethod` TEXT NOT NULL, `confidence` REAL NOT NULL,
    `sensitivity` TEXT NOT NULL, `stability` TEXT NOT NULL, `futureUtility` REAL NOT NULL,
    `confirmationLevel` TEXT NOT NULL, `isCorrection` INTEGER NOT NULL DEFAULT 0,
    `prohibitedDataDetected` INTEGER NOT NULL DEFAULT 0, `contradictionOf` TEXT,
    `status` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `expiresAt` INTEGER NOT NULL,
    PRIMARY KEY(`id`)
)""")
        db.execSQL("""CREATE TABLE IF NOT EXISTS `canonical_memory` (
    `id` TEXT NOT NULL, `type` TEXT NOT NULL, `namespace` TEXT NOT NULL,
    `subject` TEXT NOT NULL, `predicate` TEXT NOT NULL, `objectValue` TEXT NOT NULL,
    `personId` TEXT, `summary` TEXT NOT NULL, `sourceConversationRef` TEXT,
    `sourceTextHash` TEXT NOT NULL, `captureMethod` TEXT NOT NULL, `confidence` REAL NOT NULL,
    `sensitivity` TEXT NOT NULL, `confirmationLevel` TEXT NOT NULL, `consentStatus` TEXT NOT NULL DEFAULT 'GRANTED',
    `validFrom` INTEGER NOT NULL, `validUntil` INTEGER, `lastConfirmedAt` INTEGER NOT NULL,
    `importance` REAL NOT NULL DEFAULT 0.5, `tags` TEXT NOT NULL DEFAULT '',
    `retrievalEnabled` INTEGER NOT NULL DEFAULT 1, `status` TEXT NOT NULL,
    `supersedesMemoryId` TEXT, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL,
    PRIMARY KEY(`id`)
)""")
        db.execSQL("""CREATE TABLE IF NOT EXISTS `person` (
    `id` TEXT NOT NULL, `displayName` TEXT NOT NULL, `normalizedName` TEXT NOT NULL,
    `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`id`)
)""")
        db.execSQL("""CREATE TABLE IF NOT EXISTS `commitment` (
    `id` TEXT NOT NULL, `description` TEXT NOT NULL, `dueAt` INTEGER, `kind` TEXT NOT NULL,
    `sourceMemoryId` TEXT, `state` TEXT NOT NULL, `createdAt` INTEGER NOT NULL,
    `completedAt` INTEGER, PRIMARY KEY(`id`)
)""")
        db.execSQL("""CREATE TABLE IF NOT EXISTS `memory_audit` (
    `id` TEXT NOT NULL, `at` INTEGER NOT NULL, `action` TEXT NOT NULL, `memoryId` TEXT NOT NULL,
    `actor` TEXT NOT NULL, `reason` TEXT NOT NULL, `policyVersion` TEXT NOT NULL, PRIMARY KEY(`id`)
)""")
        // strftime('%s', ...) turns followUpDate into epoch seconds, and multiplying by 1000 gives
        // milliseconds, so 86400 seconds becomes 86400000. That value fills both dueAt and
        // createdAt. Ids get the 'followup_' prefix. A done value of 1 maps to DONE and any other
        // value maps to OPEN. completedAt stays NULL even for DONE rows.
        db.execSQL(
            """INSERT INTO commitment (id, description, dueAt, kind, sourceMemoryId, state, createdAt, completedAt)
SELECT 'followup_' || id, description,
       strftime('%s', followUpDate) * 1000, 'OTHER', NULL,
       CASE WHEN done = 1 THEN 'DONE' ELSE 'OPEN' END,
       strftime('%s', followUpDate) * 1000, NULL
FROM follow_up""",
        )
        // Runs only after the INSERT has copied every row, because dropping first would leave
        // nothing to copy.
        db.execSQL("DROP TABLE IF EXISTS follow_up")
    }
}
