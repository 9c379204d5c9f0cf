/*
 * Serializable acknowledgement with two flags; if either field is missing when decoded, it
 * defaults to false.
 */
package com.pritevo.app.net

import kotlinx.serialization.Serializable

@Serializable
data class EmergencyLocationAck(
    val ok: Boolean = false,
    val stop: Boolean = false,
)
