/*
 * Serializable body carrying a required applied flag; resultMemoryId and reason default to null
 * when omitted.
 */
package com.pritevo.app.net

import kotlinx.serialization.Serializable

@Serializable
data class ResolveMemoryEditBody(
    val applied: Boolean,
    val resultMemoryId: String? = null,
    val reason: String? = null,
)
