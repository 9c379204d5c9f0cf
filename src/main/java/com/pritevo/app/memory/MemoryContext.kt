package com.pritevo.app.memory

import kotlinx.serialization.Serializable

/**
 * A small structured summary of remembered context. Age is kept only as a
 * band; every field is optional and defaults to null or an empty list.
 */
@Serializable
data class MemoryContext(
    val ageBand: String? = null,
    val familyRoster: List<FamilyRosterEntry> = emptyList(),
    val relationDetail: List<RelationDetailEntry> = emptyList(),
    val memories: List<MemorySummary> = emptyList(),
    val longTermDates: List<LongTermDateEntry> = emptyList(),
    val recentEvents: List<RecentEventEntry> = emptyList(),
    val openCommitment: CommitmentSummary? = null,
)
