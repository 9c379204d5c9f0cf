package com.pritevo.app.net

import kotlinx.serialization.Serializable

/**
 * Serializable rules payload for one stage: version, rules JSON and optional signature.
 */
@Serializable
data class ShieldRulesResponse(
    val stage: String,
    val version: Int,
    val rulesJson: String,
    val signature: String? = null,
)
