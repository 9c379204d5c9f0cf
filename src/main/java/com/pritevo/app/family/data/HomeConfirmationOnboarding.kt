/*
 * Remembers in its own preferences file whether the prompt was shown. Once set, the flag stays
 * true until app data is cleared.
 */
package com.pritevo.app.family.data

import android.content.Context

/** Tracks whether the home confirmation onboarding prompt has been shown. */
object HomeConfirmationOnboarding {
    private const val PREFS = "narea_home_confirmation_onboarding"

    fun hasAsked(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("asked", false)

    fun setAsked(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("asked", true).apply()
    }
}
