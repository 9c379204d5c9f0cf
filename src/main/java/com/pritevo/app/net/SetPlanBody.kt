/*
 * Serializable request body whose plan tier and added shield seats both default to null.
 */
package com.pritevo.app.net

import kotlinx.serialization.Serializable

@Serializable
data class SetPlanBody(
    val planTier: String? = null,
    val addShieldSeats: Int? = null,
)
