/*
 * Wraps the voice message list, which decodes as empty when absent.
 */
package com.pritevo.app.voicemessage

import kotlinx.serialization.Serializable

@Serializable
data class VoiceMessagesResponse(val messages: List<VoiceMessage> = emptyList())
