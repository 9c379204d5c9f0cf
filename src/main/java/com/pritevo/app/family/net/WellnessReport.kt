/*
 * Serializable record of one household's sleep-quality entry; wellbeing and notes default to null
 * when absent.
 */
package com.pritevo.app.family.net

import kotlinx.serialization.Serializable

@Serializable
data class WellnessReport(
    val id: String,
    val householdId: String,
    val sleepQuality: String,
    val wellbeing: String? = null,
    val notes: String? = null,
    val at: Long,
)
