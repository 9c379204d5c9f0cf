package com.pritevo.app.net

import kotlinx.serialization.Serializable

/**
 * Profile section data sent as a flat string map.
 */
@Serializable
data class ProfileSectionBody(
    val data: Map<String, String>,
)
