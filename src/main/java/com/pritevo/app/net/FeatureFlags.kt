/*
 * Holds three serializable on/off switches, each defaulting to true when absent from decoded
 * input.
 */
package com.pritevo.app.net

import kotlinx.serialization.Serializable

@Serializable
data class FeatureFlags(
    val wellnessCheck: Boolean = true,
    val groceryEnabled: Boolean = true,
    val panicSignal: Boolean = true,
)
