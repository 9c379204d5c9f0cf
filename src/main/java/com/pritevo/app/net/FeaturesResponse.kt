/*
 * Wraps the feature switches under a required features key, so decoding fails without it.
 */
package com.pritevo.app.net

import kotlinx.serialization.Serializable

@Serializable
data class FeaturesResponse(
    val features: FeatureFlags,
)
