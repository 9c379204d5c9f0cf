/*
 * Serializable payload reporting whether a voiceprint exists; check defaults to null when absent.
 */
package com.pritevo.app.net

import kotlinx.serialization.Serializable

@Serializable
data class VoiceStatusBody(
    val hasVoiceprint: Boolean,
    val check: String? = null,
)
