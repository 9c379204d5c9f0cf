/*
 * Holds a deserialized circle payload: the household, its members, shield status and host lists.
 */
package com.pritevo.app.family.net

import kotlinx.serialization.Serializable

/**
 * Omitted fields decode to a default ShieldStatus or empty lists.
 */
@Serializable
data class CircleResponse(
    val household: Household,
    val members: List<Member>,
    val shieldStatus: ShieldStatus = ShieldStatus(),
    val hosts: List<HostDto> = emptyList(),
    val hostProtections: List<HostProtectionsDto> = emptyList(),
    /**
     * The former household hosts of this circle.
     */
    val formerHosts: List<FormerHostDto> = emptyList(),
)
