/*
 * Room row holding the consent settings for one ConsentScope.
 */
package com.pritevo.app.host

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The scope is the primary key, so each scope has at most one row, and a new one defaults to
 * active and revocable with no frequency cap.
 */
@Entity(tableName = "host_consent")
data class HostConsentEntry(
    @PrimaryKey val scope: ConsentScope,
    val status: ConsentState = ConsentState.ACTIVE,
    val channels: List<String> = listOf("notification", "voice"),
    val maxFrequencyCount: Int? = null,
    val maxFrequencyPeriod: String? = null,
    val allowedWindows: List<TimeWindow> = emptyList(),
    val quietHoursOverride: Boolean = false,
    val shareWithCareCircle: Boolean = false,
    val revocable: Boolean = true
)
