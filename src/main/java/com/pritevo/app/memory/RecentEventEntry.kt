/*
 * Serializable record of one event: its summary, its ISO date, and a past flag.
 */
package com.pritevo.app.memory

import kotlinx.serialization.Serializable

@Serializable
data class RecentEventEntry(
    val summary: String,
    val eventDateIso: String,
    val isPast: Boolean
)
