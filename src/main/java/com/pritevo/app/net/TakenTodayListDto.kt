/*
 * Wraps taken-today entries; a missing `taken` field decodes as an empty list.
 */
package com.pritevo.app.net

import kotlinx.serialization.Serializable

@Serializable
data class TakenTodayListDto(
    val taken: List<TakenTodayDto> = emptyList(),
)
