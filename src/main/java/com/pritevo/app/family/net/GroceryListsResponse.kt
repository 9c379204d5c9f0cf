/*
 * Serializable wrapper for several grocery lists; a missing lists field decodes as an empty list.
 */
package com.pritevo.app.family.net

import kotlinx.serialization.Serializable

@Serializable
data class GroceryListsResponse(
    val lists: List<GroceryListDto> = emptyList(),
)
