/*
 * Serializable reply to a voice message upload, holding the returned VoiceMessage.
 */
package com.pritevo.app.family.net

import com.pritevo.app.voicemessage.VoiceMessage
import kotlinx.serialization.Serializable

@Serializable
data class VoiceMessageUploadResponse(
    val message: VoiceMessage,
)
