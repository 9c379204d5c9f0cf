/*
 * Serializable memory payload; only memoryType is required, every other field defaults to null.
 */
package com.pritevo.app.family.net

import kotlinx.serialization.Serializable

@Serializable
data class AddMemoryBody(
    val memoryType: String,
    val text: String? = null,
    val personName: String? = null,
    val relation: String? = null,
    val monthDay: String? = null,
)
