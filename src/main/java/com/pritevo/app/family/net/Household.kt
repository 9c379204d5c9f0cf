package com.pritevo.app.family.net

import kotlinx.serialization.Serializable

/** A family group. */
@Serializable
data class Household(
    val id: String,
    val parentName: String,
    /** Code for pairing a device into this group. */
    val pairingCode: String? = null,
)
