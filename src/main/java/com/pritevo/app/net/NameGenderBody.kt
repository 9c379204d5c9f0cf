/*
 * Serializable name and language strings; both are required when decoding.
 */
package com.pritevo.app.net

import kotlinx.serialization.Serializable

@Serializable
data class NameGenderBody(
    val name: String,
    val language: String,
)
