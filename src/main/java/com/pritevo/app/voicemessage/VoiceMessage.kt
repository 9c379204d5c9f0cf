package com.pritevo.app.voicemessage

import kotlinx.serialization.Serializable

/**
 * A Voice Message: a recording of a family member's voice, as listed by the
 * server and cached on the device.
 */
@Serializable
data class VoiceMessage(
    val id: String,
    val memberId: String,
    val memberName: String,
    val memberRole: String,
    val kind: String,
    val situationTag: String? = null,
    val recordedAt: String,
    val bytes: Long,
)
