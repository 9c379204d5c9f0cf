/*
 * Serializable memory record; a missing tags field decodes as an empty list.
 */
package com.pritevo.app.net

import kotlinx.serialization.Serializable

@Serializable
data class MemoryRecordDto(
    val id: String,
    val summary: String,
    val tags: List<String> = emptyList(),
    val memory_type: String,
)
