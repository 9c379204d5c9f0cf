/*
 * Serializable pair of a commitment's description and optional due-time string, without its id or
 * kind.
 */
package com.pritevo.app.memory

import kotlinx.serialization.Serializable

@Serializable
data class CommitmentSummary(
    val description: String,
    val dueAtIso: String?,
)
