package com.pritevo.app.net

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/** Request body for a personalization check */
@Serializable
internal data class PersonalizeCheckRequest(
    val householdId: String,
    val triggerType: String,
    val context: JsonObject,
    val style: String,
    val companionName: String? = null,
)
