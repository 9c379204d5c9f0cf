package com.pritevo.app.family.net

import kotlinx.serialization.Serializable

/** Huidige aankoopstatus van een gezin. */
@Serializable
data class PlanInfo(
    val planTier: String = "base",
    val medicatieEntitled: Boolean = false,
    val extraShieldSeats: Int = 0,
    val selfShieldSeatsUsed: Int = 0,
    val billing: String = "free",
)
