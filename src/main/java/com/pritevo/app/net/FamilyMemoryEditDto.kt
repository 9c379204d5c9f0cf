/*
 * Carries one edit request for a family memory as a serializable record with an id, an action and
 * optional details.
 */
package com.pritevo.app.net

import kotlinx.serialization.Serializable

/**
 * Every property except id and action has a default, so kotlinx.serialization accepts input that
 * omits those keys.
 */
@Serializable
data class FamilyMemoryEditDto(
    val id: String,
    val action: String,
    val memoryType: String? = null,
    val text: String? = null,
    val personName: String? = null,
    val relation: String? = null,
    val monthDay: String? = null,
    val targetMemoryId: String? = null,
    val requestedByName: String = "",
)
