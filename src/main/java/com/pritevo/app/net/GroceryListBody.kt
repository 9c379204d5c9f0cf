package com.pritevo.app.net

import kotlinx.serialization.Serializable

/**
 * Request body for a member's grocery list. Both fields are required.
 */
@Serializable
data class GroceryListBody(
    val memberId: String,
    val items: List<String>,
)
