package com.pritevo.app.proactive

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * v9 -> v10: the proactive tables. Column names, types and nullability must match the entities,
 * or Room's schema check fails after migrating.
 */
val MIGRATION_9_10 = object : Migration(9, 10) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS `trigger_candidate` (
                `id` TEXT NOT NULL, `category` TEXT NOT NULL, `sourceType` TEXT NOT NULL,
                `sourceReferenceId` TEXT, `title` TEXT NOT NULL, `spokenMessage` TEXT NOT NULL,
                `visualMessage` TEXT NOT NULL, `scheduledAt` INTEGER NOT NULL, `validUntil` INTEGER,
                `priority` TEXT NOT NULL, `requiresExactTiming` INTEGER NOT NULL,
                `interactionOptions` TEXT NOT NULL, `status` TEXT NOT NULL, `createdAt` INTEGER NOT NULL,
                PRIMARY KEY(`id`)
            )
        """.trimIndent())
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS `proactive_interaction` (
                `id` TEXT NOT NULL, `triggerId` TEXT NOT NULL, `state` TEXT NOT NULL,
                `validResponses` TEXT NOT NULL, `resolvedAction` TEXT, `resolvedParameters` TEXT,
                `timeoutSeconds` INTEGER NOT NULL, `respondedAt` INTEGER, `createdAt` INTEGER NOT NULL,
                PRIMARY KEY(`id`)
            )
        """.trimIndent())
    }
}

/** v18 -> v19: quiet windows around appointments. */
val MIGRATION_18_19 = object : Migration(18, 19) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS `quiet_window` (
                `id` TEXT NOT NULL, `startAt` INTEGER NOT NULL, `endAt` INTEGER NOT NULL,
                `reason` TEXT NOT NULL, `sourceCommitmentId` TEXT, `createdAt` INTEGER NOT NULL,
                PRIMARY KEY(`id`)
            )
        """.trimIndent())
    }
}

/** v19 -> v20: an appointment's end time; existing commitments get NULL. */
val MIGRATION_19_20 = object : Migration(19, 20) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE commitment ADD COLUMN endAt INTEGER")
    }
}

/** v20 -> v21: the facts behind a bounded trigger; existing candidates get NULL. */
val MIGRATION_20_21 = object : Migration(20, 21) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE trigger_candidate ADD COLUMN contextJson TEXT")
    }
}

/**
 * v23 -> v24: when a trigger's message was last re-phrased, and the kind of each quiet window.
 * Windows that existed before were all appointment windows, so they become MEDICAL.
 */
val MIGRATION_23_24 = object : Migration(23, 24) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE trigger_candidate ADD COLUMN phrasedAt INTEGER")
        db.execSQL("ALTER TABLE quiet_window ADD COLUMN kind TEXT NOT NULL DEFAULT 'MEDICAL'")
    }
}
