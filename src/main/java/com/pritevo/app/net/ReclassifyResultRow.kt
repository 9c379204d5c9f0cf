/*
 * Holds one result row, where absent display_text becomes empty and duplicate_of null.
 */
package com.pritevo.app.net

import kotlinx.serialization.Serializable

@Serializable
data class ReclassifyResultRow(
    val id: String,
    val section: String,
    val display_text: String = "",
    val duplicate_of: String? = null,
)
