/*
 * Serializable sync reply with a success flag and a memory record defaulting to null.
 */
package com.pritevo.app.net

import kotlinx.serialization.Serializable

@Serializable
data class SyncMemoryResponse(
    val success: Boolean,
    val memory: MemoryRecordDto? = null,
)
