package com.pritevo.app.memory

/**
 * A memory candidate paired with the confirmation text shown for it.
 */
data class ConfirmEntry(
    val candidate: MemoryCandidate,
    val text: String
)
