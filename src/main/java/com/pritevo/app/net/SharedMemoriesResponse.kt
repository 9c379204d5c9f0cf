/*
 * Serializable wrapper around a list of memory records; if the field is absent when decoding, the
 * list is empty.
 */
package com.pritevo.app.net

import kotlinx.serialization.Serializable

@Serializable
data class SharedMemoriesResponse(val shared: List<MemoryRecordDto> = emptyList())
