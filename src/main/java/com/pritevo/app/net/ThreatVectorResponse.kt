/*
 * Serializable result: an accepted flag plus optional immunization data.
 */
package com.pritevo.app.net

import kotlinx.serialization.Serializable

/**
 * Immunization defaults to null, so decoding tolerates its absence.
 */
@Serializable
data class ThreatVectorResponse(
    val accepted: Boolean,
    val immunization: ImmunizationDto? = null,
)
