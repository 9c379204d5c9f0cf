/*
 * Models one profile section: a domain string plus free-form JSON data.
 */
package com.pritevo.app.family.profile

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * The JSON key updated_at fills updatedAt, which becomes null when the key is absent.
 */
@Serializable
data class ProfileSectionDto(
    val domain: String,
    val data: JsonObject,
    @SerialName("updated_at") val updatedAt: String? = null,
)
