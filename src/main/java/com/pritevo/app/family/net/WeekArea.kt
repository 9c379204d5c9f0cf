/*
 * Serializable labeled area with optional direction and note, plus WeekObservation entries
 * defaulting to empty.
 */
package com.pritevo.app.family.net

import kotlinx.serialization.Serializable

@Serializable
data class WeekArea(
    val label: String = "",
    val direction: String? = null,
    val note: String? = null,
    val observations: List<WeekObservation> = emptyList(),
)
