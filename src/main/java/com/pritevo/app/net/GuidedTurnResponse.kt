package com.pritevo.app.net

import kotlinx.serialization.Serializable

/** One conversational turn's output. */
@Serializable
data class GuidedTurnResponse(
    val reply: String = "",
    val done: Boolean = false,
    val outcomeNl: String? = null,
)
