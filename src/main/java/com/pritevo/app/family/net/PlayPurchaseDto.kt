/*
 * Serializable purchase state whose expiryAt and autoRenew fall back to null and false when
 * missing from decoded input.
 */
package com.pritevo.app.family.net

import kotlinx.serialization.Serializable

@Serializable
data class PlayPurchaseDto(
    val productId: String,
    val status: String,
    val entitled: Boolean,
    val expiryAt: String? = null,
    val autoRenew: Boolean = false,
)
