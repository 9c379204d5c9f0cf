/*
 * Persists one UserPreferences value as a JSON string, plus a separate boolean flag, in one
 * private preferences file. Writes use apply, returning before reaching disk, and set leaves the
 * flag alone; callers mark and clear it themselves.
 */
package com.pritevo.app.net

import android.content.Context
import kotlinx.serialization.json.Json

/** Local SharedPreferences cache of the user preferences, with a pending-sync flag. */
object LocalPreferencesCache {
    private const val PREFS = "narea_ai_preferences"
    private const val KEY_JSON = "preferences_json"
    private const val KEY_PENDING = "preferences_pending_sync"

    /**
     * Stored JSON carrying keys UserPreferences lacks still decodes instead of failing.
     */
    private val json = Json { ignoreUnknownKeys = true }

    fun get(context: Context): UserPreferences? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val enc = prefs.getString(KEY_JSON, null) ?: return null
        // A corrupt or incompatible entry yields null, the same result as no entry.
        return runCatching { json.decodeFromString(UserPreferences.serializer(), enc) }.getOrNull()
    }

    fun set(context: Context, preferences: UserPreferences) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_JSON, json.encodeToString(UserPreferences.serializer(), preferences)).apply()
    }

    fun markPendingSync(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_PENDING, true).apply()
    }

    fun clearPendingSync(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_PENDING, false).apply()
    }

    /**
     * Reads false when the flag was never written.
     */
    fun isPendingSync(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_PENDING, false)
}
