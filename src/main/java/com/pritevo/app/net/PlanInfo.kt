/*
 * Serializable plan data; any absent field decodes to its default: base tier, no entitlement, zero
 * seats.
 */
package com.pritevo.app.net

import kotlinx.serialization.Serializable

@Serializable
data class PlanInfo(
    val planTier: String = "base",
    val medicatieEntitled: Boolean = false,
    val extraShieldSeats: Int = 0,
    val selfShieldSeatsUsed: Int = 0,
)
