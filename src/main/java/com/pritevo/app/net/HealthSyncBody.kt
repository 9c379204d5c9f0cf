/*
 * Serializable daily step-count payload; activity minutes and timezone are optional and default to
 * null.
 */
package com.pritevo.app.net

import kotlinx.serialization.Serializable

@Serializable
data class HealthSyncBody(
    val date: Long,
    val stepCount: Int,
    val activityMinutes: Int? = null,
    val timezone: String? = null,
)
