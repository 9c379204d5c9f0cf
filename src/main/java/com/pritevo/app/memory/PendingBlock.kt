package com.pritevo.app.memory

/**
 * Een gebufferd tekstblok voor een conversatie, met het moment van bufferen.
 */
data class PendingBlock(
    val conversationRef: String,
    val text: String,
    val bufferedAt: Long,
)
