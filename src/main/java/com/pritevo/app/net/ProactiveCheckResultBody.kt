package com.pritevo.app.net

import kotlinx.serialization.Serializable

/**
 * Result of a proactive check: the question asked, the user's transcribed
 * reply and the check type. [subject] and [companionReply] are optional.
 */
@Serializable
internal data class ProactiveCheckResultBody(
    val triggerId: String,
    val checkType: String,
    val subject: String? = null,
    val question: String,
    val transcript: String,
    val companionReply: String? = null,
    val timestamp: Long,
)
