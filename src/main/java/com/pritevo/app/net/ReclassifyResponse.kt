/*
 * Wraps the result rows, decoding to an empty list when rows is absent.
 */
package com.pritevo.app.net

import kotlinx.serialization.Serializable

@Serializable
internal data class ReclassifyResponse(
    val rows: List<ReclassifyResultRow> = emptyList(),
)
