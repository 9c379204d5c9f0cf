/*
 * Serializable consent status kept as a plain string, decoding to "unknown" when the field is
 * absent.
 */
package com.pritevo.app.family.net

import kotlinx.serialization.Serializable

@Serializable
data class HealthConsentStatusDto(
    val status: String = "unknown",
)
