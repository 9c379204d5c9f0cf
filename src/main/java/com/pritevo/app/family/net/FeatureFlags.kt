package com.pritevo.app.family.net

import kotlinx.serialization.Serializable

/**
 * Feature toggles. All default ON.
 */
@Serializable
data class FeatureFlags(
    val wellnessCheck: Boolean = true,
    val groceryEnabled: Boolean = true,
    val panicSignal: Boolean = true,
)
