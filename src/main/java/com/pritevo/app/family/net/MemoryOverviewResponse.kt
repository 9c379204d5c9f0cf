/*
 * Serializable overview payload; every field has a default, so absent keys decode as empty lists
 * or zero.
 */
package com.pritevo.app.family.net

import kotlinx.serialization.Serializable

@Serializable
data class MemoryOverviewResponse(
    val items: List<MemoryOverviewItem> = emptyList(),
    val hiddenCount: Int = 0,
    val healthHidden: Int = 0,
    val pending: List<PendingMemoryAdd> = emptyList(),
)
