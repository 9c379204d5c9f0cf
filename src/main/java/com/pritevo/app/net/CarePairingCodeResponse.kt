/*
 * Serializable pairing-code holder; if expiry fields are missing, decoding falls back to an empty
 * string and 48 hours.
 */
package com.pritevo.app.net

import kotlinx.serialization.Serializable

@Serializable
data class CarePairingCodeResponse(
    val carePairingCode: String,
    val expiresAt: String = "",
    val expiresInHours: Int = 48,
)
