package com.pritevo.app.memory

/**
 * Everything the memory review screen shows, in one read.
 */
data class MemoryReviewState(
    val shortRecent: List<ShortEntry> = emptyList(),
    val commitments: List<CommitmentEntry> = emptyList(),
    val toConfirm: List<ConfirmEntry> = emptyList(),
    val relations: List<RelationEntry> = emptyList(),
    val familyFacts: List<CanonicalMemory> = emptyList(),
    val dates: List<DateEntry> = emptyList(),
    val about: List<AboutEntry> = emptyList(),
    val retrievalEnabled: Boolean = true,
)
