package com.pritevo.app.net

import kotlinx.serialization.Serializable

/**
 * Wrapper for a response shaped `{ edits: [...] }`.
 */
@Serializable
data class PendingMemoryEditsResponse(
    val edits: List<FamilyMemoryEditDto> = emptyList(),
)
