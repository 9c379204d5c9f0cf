/*
 * Serializable set of four string preferences, each falling back to its declared default when
 * missing from decoded input.
 */
package com.pritevo.app.net

import kotlinx.serialization.Serializable

@Serializable
data class UserPreferences(
    val formOfAddress: String = "u",
    val responseLength: String = "standard",
    val speechRate: String = "normal",
    val confirmationStyle: String = "brief",
)
