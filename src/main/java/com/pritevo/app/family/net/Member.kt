/*
 * Holds one household member's record for kotlinx.serialization; any field with a default may be
 * missing from decoded input.
 */
package com.pritevo.app.family.net

import kotlinx.serialization.Serializable

@Serializable
data class Member(
    val id: String,
    val householdId: String,
    val role: String,
    val name: String,
    val relationship: String? = null,
    val isPayer: Boolean = false,
    val sosEnabled: Boolean? = null,
    val careScopes: List<String>? = null
)
