/*
 * Serializable body pairing a list of ReclassifyRequestRow entries with one hostLanguage string.
 */
package com.pritevo.app.net

import kotlinx.serialization.Serializable

@Serializable
data class ReclassifyBody(
    val rows: List<ReclassifyRequestRow>,
    val hostLanguage: String,
)
