/*
 * Serializable result payload for spoken advice; accepted must be supplied, even as null.
 */
package com.pritevo.app.net

import kotlinx.serialization.Serializable

@Serializable
internal data class SpokenAdviceResultBody(
    val adviceId: String,
    val weekStart: String,
    val accepted: Boolean?,
    val notify: Boolean? = null,
    val question: String? = null,
)
