/*
 * Wraps an optional advice for decoding; a missing or null advice field yields null.
 */
package com.pritevo.app.net

import kotlinx.serialization.Serializable

@Serializable
internal data class SpokenAdviceResponse(val advice: SpokenAdvice? = null)
