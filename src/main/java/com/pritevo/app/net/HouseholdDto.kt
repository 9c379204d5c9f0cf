/*
 * Serializable household record; decoding needs all three strings, since none has a default.
 */
package com.pritevo.app.net

import kotlinx.serialization.Serializable

@Serializable
data class HouseholdDto(
    val id: String,
    val parentName: String,
    val pairingCode: String,
)
