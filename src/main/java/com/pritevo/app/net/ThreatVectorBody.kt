package com.pritevo.app.net

import kotlinx.serialization.Serializable

/**
 * A threat vector plus minimal categorical metadata. This DTO carries no
 * text, captures, URL, sender, recipient, name, phone or raw content field.
 */
@Serializable
data class ThreatVectorBody(
    val embedding: List<Float>,
    val category: String,
    val band: String,
    val locale: String,
    val householdId: String,
)
