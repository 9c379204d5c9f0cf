/*
 * Serializable record pairing a person's name with their relation and category.
 */
package com.pritevo.app.memory

import kotlinx.serialization.Serializable

@Serializable
data class FamilyRosterEntry(
    val name: String,
    val relation: String,
    val category: String,
)
