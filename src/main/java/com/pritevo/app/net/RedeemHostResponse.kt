/*
 * Serializable payload pairing a household with a member; if scopeId or householdId is missing it
 * decodes as empty, and a missing deviceToken decodes as null.
 */
package com.pritevo.app.net

import kotlinx.serialization.Serializable

@Serializable
data class RedeemHostResponse(
    val household: HouseholdDto,
    val member: RedeemHostMember,
    val scopeId: String = "",
    val householdId: String = "",
    val deviceToken: String? = null,
)
