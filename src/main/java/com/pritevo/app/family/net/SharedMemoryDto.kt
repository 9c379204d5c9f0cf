/*
 * Serializable shared-memory record whose tags default to an empty list when missing.
 */
package com.pritevo.app.family.net

import kotlinx.serialization.Serializable

@Serializable
data class SharedMemoryDto(
    val id: String,
    val summary: String,
    val tags: List<String> = emptyList(),
    val memory_type: String,
)
