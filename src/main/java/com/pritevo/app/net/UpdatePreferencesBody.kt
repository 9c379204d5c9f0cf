/*
 * Serializable request body that pairs a user id with the preferences to send.
 */
package com.pritevo.app.net

import kotlinx.serialization.Serializable

@Serializable
data class UpdatePreferencesBody(
    val userId: String,
    val preferences: UserPreferences
)
