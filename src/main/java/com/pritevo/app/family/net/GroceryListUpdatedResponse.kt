/*
 * Serializable wrapper for one GroceryListDto; the list field has no default, so decoding fails
 * without it.
 */
package com.pritevo.app.family.net

import kotlinx.serialization.Serializable

@Serializable
data class GroceryListUpdatedResponse(
    val list: GroceryListDto,
)
