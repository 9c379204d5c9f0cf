/*
 * Serializable reply holding a member id and scope ids, with defaults filling any missing field.
 */
package com.pritevo.app.family.net

import kotlinx.serialization.Serializable

@Serializable
data class CareScopesResponse(
    val ok: Boolean = true,
    val memberId: String = "",
    val scopeIds: List<String> = emptyList(),
)
