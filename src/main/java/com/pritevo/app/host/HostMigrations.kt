/*
 * Moves the database schema from version 8 to 9 by creating four host tables: identity,
 * communication profile, accessibility profile and consent. Each statement uses IF NOT EXISTS, so
 * a table that already exists is left untouched instead of failing the migration.
 */
package com.pritevo.app.host

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

val MIGRATION_8_9 = object : Migration(8, 9) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // Column names and nullability match the ten columns HostIdentityDao_Impl binds and reads.
        // The NOT NULL columns are exactly the ones it reads with getText without a null check.
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS `host_identity` (
                `id` TEXT NOT NULL, `preferredName` TEXT NOT NULL, `officialName` TEXT,
                `pronouns` TEXT, `birthDate` TEXT, `primaryLanguage` TEXT NOT NULL,
                `secondaryLanguage` TEXT, `region` TEXT NOT NULL, `timezone` TEXT NOT NULL,
                `addressForm` TEXT NOT NULL, PRIMARY KEY(`id`)
            )
        """.trimIndent())
        // Flags such as repeatWithoutReference are stored as INTEGER. Every column is NOT NULL, so
        // a row needs all fields set.
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS `host_communication_profile` (
                `id` TEXT NOT NULL, `formality` TEXT NOT NULL, `preferredLanguage` TEXT NOT NULL,
                `secondaryLanguages` TEXT NOT NULL, `speechRate` TEXT NOT NULL,
                `responseLength` TEXT NOT NULL, `questionStyle` TEXT NOT NULL,
                `confirmationFrequency` TEXT NOT NULL, `humourPreference` TEXT NOT NULL,
                `avoidTopics` TEXT NOT NULL, `repeatWithoutReference` INTEGER NOT NULL,
                PRIMARY KEY(`id`)
            )
        """.trimIndent())
        // Booleans are INTEGER columns and visionFontScale is REAL. cognitiveSupportSource is the
        // only nullable column, which matches the view model setting it to null when support is
        // turned off.
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS `host_accessibility_profile` (
                `id` TEXT NOT NULL, `hearingSupportEnabled` INTEGER NOT NULL,
                `hearingSpeechVolume` TEXT NOT NULL, `hearingCaptions` INTEGER NOT NULL,
                `visionSupportEnabled` INTEGER NOT NULL, `visionFontScale` REAL NOT NULL,
                `visionHighContrast` INTEGER NOT NULL, `visionSimplifiedLayout` INTEGER NOT NULL,
                `motorLargeTouchTargets` INTEGER NOT NULL, `motorExtendedPressDuration` INTEGER NOT NULL,
                `cognitiveSupportEnabled` INTEGER NOT NULL, `cognitiveSupportSource` TEXT,
                `cognitiveOneInstructionAtATime` INTEGER NOT NULL, `cognitiveChoiceLimit` INTEGER NOT NULL,
                PRIMARY KEY(`id`)
            )
        """.trimIndent())
        // This table is keyed by scope rather than id, so it holds one row per scope. The two
        // maxFrequency columns may be left NULL.
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS `host_consent` (
                `scope` TEXT NOT NULL, `status` TEXT NOT NULL, `channels` TEXT NOT NULL,
                `maxFrequencyCount` INTEGER, `maxFrequencyPeriod` TEXT, `allowedWindows` TEXT NOT NULL,
                `quietHoursOverride` INTEGER NOT NULL, `shareWithCareCircle` INTEGER NOT NULL,
                `revocable` INTEGER NOT NULL, PRIMARY KEY(`scope`)
            )
        """.trimIndent())
    }
}
