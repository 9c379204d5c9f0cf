/*
 * Serializable payload with a required sleep quality, plus optional wellbeing and notes that
 * default to null.
 */
package com.pritevo.app.net

import kotlinx.serialization.Serializable

@Serializable
data class WellnessBody(
    val sleepQuality: String,
    val wellbeing: String? = null,
    val notes: String? = null,
)
