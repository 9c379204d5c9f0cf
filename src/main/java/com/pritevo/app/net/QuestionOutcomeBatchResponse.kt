/*
 * Serializable batch reply of item results; a missing results field decodes as empty.
 */
package com.pritevo.app.net

import kotlinx.serialization.Serializable

@Serializable
internal data class QuestionOutcomeBatchResponse(
    val results: List<QuestionOutcomeItemResponse> = emptyList(),
)
