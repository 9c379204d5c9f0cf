/*
 * Serializable response wrapper that carries a single health consent status object.
 */
package com.pritevo.app.family.net

import kotlinx.serialization.Serializable

@Serializable
data class HealthConsentStatusResponse(
    val consent: HealthConsentStatusDto = HealthConsentStatusDto(),
)
