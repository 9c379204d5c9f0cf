/*
 * Serializable per-day record where only day must be present to decode.
 */
package com.pritevo.app.family.net

import kotlinx.serialization.Serializable

@Serializable
data class MorningCheckDayDto(
    val day: String,
    val asked: Boolean = false,
    val reason: String? = null,
)
