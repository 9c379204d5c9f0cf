/*
 * Serializable response whose missing fields decode to defaults: ok false, status null.
 */
package com.pritevo.app.net

import kotlinx.serialization.Serializable

@Serializable
data class QuestionOutcomeItemResponse(
    val ok: Boolean = false,
    val status: Int? = null,
)
