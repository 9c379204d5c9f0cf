package com.pritevo.app.companion

import kotlinx.serialization.Serializable

// Nested serializable data types for reminder actions, reply deltas and
// server-sent event envelopes.
class CloudCompanionEngine : CompanionEngine {
    private companion object

    /**
     * Defaults let either field be absent from the incoming JSON.
     */
    @Serializable
    private data class ReminderAction(val timeIso: String = "", val text: String = "")

    /**
     * With no default, decoding fails when an event lacks type.
     */
    @Serializable
    private data class SseEnvelope(val type: String)

    @Serializable
    private data class ReplyDeltaEvent(val type: String = "reply_delta", val text: String = "")
}
