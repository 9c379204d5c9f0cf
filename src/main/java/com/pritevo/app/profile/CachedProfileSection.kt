package com.pritevo.app.profile

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Per-domain profile section cached locally.
 *
 * dataJson  — JSON body of the section.
 * updatedAt — optional update timestamp of the section.
 */
@Entity(tableName = "cached_profile_section")
data class CachedProfileSection(
    @PrimaryKey val domain: String,
    val dataJson: String,
    val updatedAt: String?,
)
