package com.pritevo.app.family.net

import kotlinx.serialization.Serializable

// Wire boundary draht tipleri: @SerialName yok, property adlar camelCase.

@Serializable
data class CarePairingCodeResponse(
    val carePairingCode: String,
    val expiresAt: String = "",
    val expiresInHours: Int = 48,
)
