/*
 * Serializable circle member record; a missing relationship becomes null and a missing isPayer
 * becomes false.
 */
package com.pritevo.app.net

import kotlinx.serialization.Serializable

@Serializable
data class CircleMemberDto(
    val id: String,
    val householdId: String,
    val role: String,
    val name: String,
    val relationship: String? = null,
    val isPayer: Boolean = false,
)
