/*
 * Serializable pair of a product ID and its purchase token.
 */
package com.pritevo.app.family.net

import kotlinx.serialization.Serializable

@Serializable
data class PlayPurchaseBody(
    val productId: String,
    val purchaseToken: String,
)
