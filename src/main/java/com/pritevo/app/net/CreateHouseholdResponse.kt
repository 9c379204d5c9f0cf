/*
 * Serializable reply holding a household, a parent member and a device token that is null when
 * absent.
 */
package com.pritevo.app.net

import kotlinx.serialization.Serializable

@Serializable
data class CreateHouseholdResponse(
    val household: HouseholdDto,
    val parent: ParentMemberDto,
    val deviceToken: String? = null,
)
