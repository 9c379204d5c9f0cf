package com.pritevo.app.family.net

import kotlinx.serialization.Serializable

/**
 * Request body for changing the plan tier and/or the number of shield seats.
 * Both fields are optional and left out of the payload when null.
 */
@Serializable
data class SetPlanBody(
    val planTier: String? = null,
    val addShieldSeats: Int? = null,
)
