/*
 * Serializable entry holding a summary, its month-day, and the days until it.
 */
package com.pritevo.app.memory

import kotlinx.serialization.Serializable

@Serializable
data class LongTermDateEntry(
    val summary: String,
    val monthDay: String,
    val daysUntil: Int,
)
