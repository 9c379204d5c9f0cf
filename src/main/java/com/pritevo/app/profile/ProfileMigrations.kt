/*
 * Defines the Room migration from schema 17 to 18, which creates the cached_profile_section table
 * with one row per domain, its JSON data and an optional timestamp.
 */
package com.pritevo.app.profile

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

// MIGRATION: v17 -> v18 — cached_profile_section.
val MIGRATION_17_18 = object : Migration(17, 18) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // IF NOT EXISTS keeps this step from failing when the table is already present.
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS `cached_profile_section` (
                `domain` TEXT NOT NULL, `dataJson` TEXT NOT NULL, `updatedAt` TEXT,
                PRIMARY KEY(`domain`)
            )
        """.trimIndent())
    }
}
