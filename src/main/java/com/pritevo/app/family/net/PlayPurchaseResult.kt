/*
 * Serializable purchase outcome; absent keys decode as not ok, null status and not entitled.
 */
package com.pritevo.app.family.net

import kotlinx.serialization.Serializable

@Serializable
data class PlayPurchaseResult(
    val ok: Boolean = false,
    val status: String? = null,
    val entitled: Boolean = false
)
