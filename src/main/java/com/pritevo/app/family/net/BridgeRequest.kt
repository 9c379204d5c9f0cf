package com.pritevo.app.family.net

import kotlinx.serialization.Serializable

/**
 * Only id, householdId, at and resolution are required when decoding; any other missing field
 * takes its default, so an absent kind reads as "scam".
 */
@Serializable
data class BridgeRequest(
    val id: String,
    val householdId: String,
    val kind: String = "scam",
    val category: String? = null,
    val channel: String? = null,
    val sosMessage: String? = null,
    // Location sent with an SOS, if any.
    val sosLocation: SosLocation? = null,
    // Optional message addressed to the host.
    val hostMessage: String? = null,
    val medicationId: Int? = null,
    val senderName: String? = null,
    val senderPhone: String? = null,
    val senderKnown: Boolean? = null,
    val severity: String? = null,
    val at: Long,
    val responses: List<BridgeResponse> = emptyList(),
    val resolution: String,
    // Who has seen this request and who has called about it.
    val seenBy: List<SeenBy> = emptyList(),
    val calledBy: List<SeenBy> = emptyList()
)
