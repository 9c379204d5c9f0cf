package com.pritevo.app.family.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One row in the household journal.
 */
@Serializable
data class JournalEvent(
    val id: String,
    @SerialName("household_id") val householdId: String,
    @SerialName("event_date") val eventDate: String,
    @SerialName("event_type") val eventType: String,
    val subject: String? = null,
    val status: String = "",
    val source: String = "",
    val summary: String = "",
    @SerialName("family_visibility") val familyVisibility: Boolean = true,
    val importance: Double = 0.0,
    @SerialName("created_at") val createdAt: String = "",
    @SerialName("event_at") val eventAt: String? = null,
    @SerialName("author_name") val authorName: String? = null,
)
