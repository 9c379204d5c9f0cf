/*
 * Wraps memory records; a missing results field decodes as an empty list.
 */
package com.pritevo.app.net

import kotlinx.serialization.Serializable

@Serializable
data class MemorySearchResponse(
    val results: List<MemoryRecordDto> = emptyList(),
)
