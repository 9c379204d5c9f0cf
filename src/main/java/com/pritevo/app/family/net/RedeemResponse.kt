/*
 * Serializable result holding a household, one member, the member list and a device token that
 * defaults to null.
 */
package com.pritevo.app.family.net

import kotlinx.serialization.Serializable

@Serializable
data class RedeemResponse(
    val household: Household,
    val member: Member,
    val members: List<Member>,
    val deviceToken: String? = null,
)
