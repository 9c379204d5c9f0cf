/*
 * Keeps one TOTP secret per household in a private preferences file, stored under secret_ followed
 * by the household id.
 */
package com.pritevo.app.family.dashboard

import android.content.Context

/**
 * Stores the web dashboard TOTP secret per elderly household.
 */
object DashboardSession {
    private const val PREFS = "narea_dashboard_web"

    fun secretFor(context: Context, householdId: String): String? =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(householdId.key(), null)

    /**
     * Overwrites any earlier secret for this household; the write is asynchronous, but later reads
     * see it at once.
     */
    fun save(context: Context, householdId: String, totpSecret: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(householdId.key(), totpSecret)
            .apply()
    }

    fun isEnrolled(context: Context, householdId: String): Boolean =
        secretFor(context, householdId) != null

    private fun String.key() = "secret_$this"
}
