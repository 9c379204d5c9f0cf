package com.pritevo.app.family.net

import kotlinx.serialization.Serializable

/** One row in the memory overview list. */
@Serializable
data class MemoryOverviewItem(
    val id: String? = null,
    val type: String,
    val subject: String? = null,
    val predicate: String? = null,
    val objectValue: String? = null,
    val summary: String = "",
    val tags: List<String> = emptyList(),
    val updatedAt: String = "",
    val addedBy: String? = null,
    val section: String? = null,
    val displayText: String? = null,
    val savedAt: Long? = null,
    val eventDate: String? = null,
    val monthDay: String? = null
)
