/*
 * Holds one row's id, text and type as a kotlinx-serializable value.
 */
package com.pritevo.app.net

import kotlinx.serialization.Serializable

@Serializable
data class ReclassifyRequestRow(
    val id: String,
    val text: String,
    val type: String,
)
