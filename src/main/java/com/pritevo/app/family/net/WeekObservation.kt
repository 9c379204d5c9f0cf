/*
 * Serializable observation of a timestamp string and summary; missing fields decode as empty
 * strings.
 */
package com.pritevo.app.family.net

import kotlinx.serialization.Serializable

@Serializable
data class WeekObservation(
    val at: String = "",
    val summary: String = "",
)
