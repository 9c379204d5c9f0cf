/*
 * Serializable wrapper that holds a list of immunizations under one top-level "immunizations" key.
 */
package com.pritevo.app.net

import kotlinx.serialization.Serializable

@Serializable
data class ImmunizationsResponse(
    val immunizations: List<ImmunizationDto>,
)
