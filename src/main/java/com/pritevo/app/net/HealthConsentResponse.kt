/*
 * Serializable wrapper holding one HealthConsentStatus in its consent field.
 */
package com.pritevo.app.net

import kotlinx.serialization.Serializable

@Serializable
data class HealthConsentResponse(
    val consent: HealthConsentStatus,
)
