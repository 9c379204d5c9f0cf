/*
 * Serializable re-enroll reply; status takes its default when the field is absent.
 */
package com.pritevo.app.family.net

import kotlinx.serialization.Serializable

@Serializable
data class VoiceReenrollResponse(
    val status: String = "",
)
