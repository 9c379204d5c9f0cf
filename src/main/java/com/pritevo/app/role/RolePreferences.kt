package com.pritevo.app.role

import android.content.Context
import android.content.SharedPreferences

/**
 * Persists the chosen [Role] in plain [android.content.SharedPreferences]
 * as a single string (the enum name).
 */
object RolePreferences {

    private const val PREFS = "narea_role"
    private const val KEY = "role"

    /** Returns the persisted role, or null when none is stored or it can't be parsed. */
    fun get(context: Context): Role? {
        val raw = prefs(context).getString(KEY, null) ?: return null
        // An unknown stored name (for example a renamed enum constant) yields null instead of
        // throwing, so HostOnly then refuses the user.
        return runCatching { Role.valueOf(raw) }.getOrNull()
    }

    /** Persists the chosen role. */
    fun set(context: Context, role: Role) {
        // apply() writes to disk asynchronously, but a get() straight afterwards already sees the
        // new value.
        prefs(context).edit().putString(KEY, role.name).apply()
    }

    /** Clears the persisted role. */
    fun clear(context: Context) {
        prefs(context).edit().remove(KEY).apply()
    }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
