package com.pritevo.app.net

import kotlinx.serialization.Serializable

/**
 * Response for a submitted grocery list. Every field falls back to its
 * default when missing from the payload.
 */
@Serializable
data class GroceryListResponse(
    val listId: String = "",
    val householdId: String = "",
    val memberId: String = "",
    val items: List<String> = emptyList(),
    val sentAt: Long = 0,
)
