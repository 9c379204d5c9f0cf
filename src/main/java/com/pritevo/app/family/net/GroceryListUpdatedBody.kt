/*
 * Serializable payload holding a grocery list's status, archived unless another is given.
 */
package com.pritevo.app.family.net

import kotlinx.serialization.Serializable

@Serializable
data class GroceryListUpdatedBody(val status: String = "archived")
