/*
 * Serializable request body holding a parent name and an optional sponsor household id that
 * defaults to null.
 */
package com.pritevo.app.net

import kotlinx.serialization.Serializable

@Serializable
data class CreateHouseholdBody(
    val parentName: String,
    val sponsorHouseholdId: String? = null,
)
