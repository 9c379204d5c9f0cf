package com.pritevo.app.net

import kotlinx.serialization.Serializable

class NareaApi(
    baseUrl: String,
    private val token: String,
    client: HttpClient,
) {
    private val baseUrl = baseUrl.trimEnd('/')
    private val http = client

    /**
     * Serializable body sending build and versionCode once alongside the whole entries list.
     */
    @Serializable
    private data class ConversationLogBody(
        val build: String,
        val versionCode: Int,
        val entries: List<ConversationLogWire>,
    )

    @Serializable
    private data class ConversationLogWire(
        val at: Long,
        val conversationId: String,
        val source: String,
        val speaker: String,
        val text: String,
        val verdict: String?,
    )
}
