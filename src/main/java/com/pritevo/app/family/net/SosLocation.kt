/*
 * Carries one SOS location record as a kotlinx.serialization data class.
 */
package com.pritevo.app.family.net

import kotlinx.serialization.Serializable

/**
 * Only status is required; every other field defaults to null when its key is absent during
 * decoding.
 */
@Serializable
data class SosLocation(
    val status: String,
    val lat: Double? = null,
    val lon: Double? = null,
    val accuracyM: Double? = null,
    val at: Long? = null,
    val updatedAt: Long? = null,
    val reason: String? = null,
)
