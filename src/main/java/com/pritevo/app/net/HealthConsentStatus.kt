/*
 * Serializable consent status; granted and version may be absent and default to null.
 */
package com.pritevo.app.net

import kotlinx.serialization.Serializable

@Serializable
data class HealthConsentStatus(
    val status: String,
    val granted: Boolean? = null,
    val version: String? = null,
)
