/*
 * Wraps decoded preferences; a missing preferences field falls back to a freshly built
 * UserPreferences().
 */
package com.pritevo.app.net

import kotlinx.serialization.Serializable

@Serializable
data class PreferencesResponse(val preferences: UserPreferences = UserPreferences())
