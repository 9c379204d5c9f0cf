/*
 * Stores one private SharedPreferences flag that marks permissions onboarding as done. It reads
 * false until setCompleted writes true, and nothing in this file resets it.
 */
package com.pritevo.app.data

import android.content.Context

object PermissionsOnboarding {
    private const val PREFS = "narea_permissions_onboarding"

    fun hasCompleted(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean("completed", false)

    fun setCompleted(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean("completed", true)
            .apply()
    }
}
