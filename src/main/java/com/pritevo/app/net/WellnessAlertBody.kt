/*
 * Serializable alert payload with senior name, anomaly level and an optional reason.
 */
package com.pritevo.app.net

import kotlinx.serialization.Serializable

@Serializable
data class WellnessAlertBody(
    val seniorName: String,
    val anomalyLevel: String,
    val reason: String? = null,
)
