/*
 * Serializable host record where only memberId and scopeId are required, so decoding succeeds when
 * any other field is missing and fills in its default.
 */
package com.pritevo.app.family.net

import kotlinx.serialization.Serializable

@Serializable
data class HostDto(
    val memberId: String,
    val scopeId: String,
    val name: String = "",
    val relationship: String? = null,
    val shieldStatus: ShieldStatus = ShieldStatus(),
    val lastSeenAt: Long? = null,
    val myGrants: List<String>? = null,   // 我对该宿主拥有的已授权能力
    val voiceprint: String? = null,
)
