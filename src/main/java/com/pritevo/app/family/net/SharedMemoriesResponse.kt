/*
 * Serializable wrapper around a list of shared memory entries.
 */
package com.pritevo.app.family.net

import kotlinx.serialization.Serializable

/**
 * A missing shared field decodes as an empty list, not null.
 */
@Serializable
data class SharedMemoriesResponse(
    val shared: List<SharedMemoryDto> = emptyList(),
)
