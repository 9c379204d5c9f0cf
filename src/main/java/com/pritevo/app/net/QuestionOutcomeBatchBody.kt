/*
 * Serializable wrapper that sends many question outcome events in one body.
 */
package com.pritevo.app.net

import kotlinx.serialization.Serializable

@Serializable
internal data class QuestionOutcomeBatchBody(
    val events: List<QuestionOutcomeEventBody>,
)
