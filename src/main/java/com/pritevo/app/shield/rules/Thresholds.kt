/*
 * Serializable score settings with defaults; any field absent from decoded input falls back to
 * these values.
 */
package com.pritevo.app.shield.rules

import kotlinx.serialization.Serializable

@Serializable
data class Thresholds(
    val high: Float = 0.75f,
    val medium: Float = 0.50f,
    val unknownContactBonus: Float = 0.30f,
    val knownContactBonus: Float = -0.20f,
    val immunityBoost: Float = 0.15f
)
