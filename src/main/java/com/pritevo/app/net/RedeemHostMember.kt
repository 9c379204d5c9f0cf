/*
 * Serializable record carrying only a string id, which decoding requires because it has no
 * default.
 */
package com.pritevo.app.net

import kotlinx.serialization.Serializable

@Serializable
data class RedeemHostMember(
    val id: String,
)
