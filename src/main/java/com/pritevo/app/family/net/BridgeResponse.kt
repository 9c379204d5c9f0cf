/*
 * Serializable record of a member's decision, tagged with id, name and Long at.
 */
package com.pritevo.app.family.net

import kotlinx.serialization.Serializable

@Serializable
data class BridgeResponse(
    val memberId: String,
    val memberName: String,
    val decision: String,
    val at: Long,
)
