/*
 * Holds one household's journal for a single date, decoded from JSON with kotlinx.serialization,
 * with snake_case keys mapped to properties.
 */
package com.pritevo.app.family.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Only id, householdId, date and overallStatus must appear in the JSON; any other absent key takes
 * its default, so lists come back empty, sections becomes an empty JsonObject, statusReason and
 * rest become null, and version becomes 1.
 */
@Serializable
public data class DailyJournal(
    val id: String,
    @SerialName("household_id") val householdId: String,
    val date: String,
    @SerialName("overall_status") val overallStatus: String,
    val sections: JsonObject = JsonObject(emptyMap()),
    val unknowns: List<String> = emptyList(),
    @SerialName("family_notes") val familyNotes: List<FamilyNote> = emptyList(),
    @SerialName("status_reason") val statusReason: String? = null,
    @SerialName("attention_sections") val attentionSections: List<String> = emptyList(),
    @SerialName("unknown_details") val unknownDetails: List<UnknownDetail> = emptyList(),
    val rest: JournalRest? = null,
    @SerialName("generated_at") val generatedAt: String = "",
    val version: Int = 1,
)
