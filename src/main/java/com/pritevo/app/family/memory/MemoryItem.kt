/*
 * One display row of household memory, built by the view model from an overview item, with
 * `summary` holding the line shown.
 */
package com.pritevo.app.family.memory

import com.pritevo.app.memory.RelationCategory

data class MemoryItem(
    val subject: String?,
    val objectValue: String?,
    val summary: String,
    val id: String? = null,
    val addedBy: String? = null,
    val category: RelationCategory = RelationCategory.OVERIG,
    /** Display helpers. */
    val savedAtText: String? = null,
    val dayMonthText: String? = null,
    val fromFamily: Boolean = false,
)
