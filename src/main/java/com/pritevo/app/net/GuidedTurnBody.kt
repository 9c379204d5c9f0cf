/*
 * Serializable bundle of a household goal, earlier conversation turns and string profile fields;
 * companionName defaults to null.
 */
package com.pritevo.app.net

import kotlinx.serialization.Serializable

@Serializable
data class GuidedTurnBody(
    val householdId: String,
    val goal: String,
    val history: List<GuidedTurnMessage>,
    val profile: Map<String, String>,
    val companionName: String? = null,
)
