/*
 * Carries a required rating string and optional message text, which defaults to null when omitted.
 */
package com.pritevo.app.net

import kotlinx.serialization.Serializable

@Serializable
data class FeedbackBody(
    val rating: String,
    val messageText: String? = null,
)
