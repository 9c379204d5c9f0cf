/*
 * Carries an SOS request's id; decoding fails when id is absent, since it has no default.
 */
package com.pritevo.app.net

import kotlinx.serialization.Serializable

@Serializable
data class SosRequestRef(
    val id: String
)
