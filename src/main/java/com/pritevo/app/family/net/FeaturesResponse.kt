package com.pritevo.app.family.net

import kotlinx.serialization.Serializable

/**
 * Response wrapping the feature toggles (grocery / panic / wellness-check).
 */
@Serializable
data class FeaturesResponse(
    val features: FeatureFlags,
)
