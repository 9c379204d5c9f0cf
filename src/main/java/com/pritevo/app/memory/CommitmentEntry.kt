/*
 * Plain holder of a commitment's id, description, kind and a nullable due-time string.
 */
package com.pritevo.app.memory

data class CommitmentEntry(
    val id: String,
    val description: String,
    val dueAtIso: String?,
    val kind: CommitmentKind,
)
