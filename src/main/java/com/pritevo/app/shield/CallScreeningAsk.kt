package com.pritevo.app.shield

import android.app.role.RoleManager
import android.content.Context
import android.content.Intent
import android.os.Build

/**
 * Logic for the one-time call-screening role ask.
 *
 * Decides when to prompt the user to grant the CALL_SCREENING role and provides
 * primitives to check/request it.
 *
 * Side-effect boundary: shouldAsk is pure; isRoleAvailable/isRoleHeld/requestIntent
 * hold Android calls; alreadyAsked/markAsked touch SharedPreferences.
 *
 * Invariants:
 * - Host-only: shouldAsk returns false when the user is not the host.
 * - Below API 29 (no call-screening role): always false.
 * - At-most-once: markAsked persists under a dedicated key.
 */
object CallScreeningAsk {

    /** Dedicated prefs file and "asked" flag for the call-screening ask. */
    private const val PREFS = "narea_call_screening_ask"
    /**
     * Changing this key resets the flag, so every host would be asked again.
     */
    private const val KEY_ASKED = "asked_v1"

    /**
     * Decides if the one-time call-screening ask should be presented.
     *
     * Returns true only when ALL of the following hold:
     * 1. The current user is the host.
     * 2. API level >= 29 (call-screening role exists on API 29+).
     * 3. The role is available on this device ([roleAvailable] = true).
     * 4. The role is NOT already held ([roleHeld] = false).
     * 5. The ask has NOT already been presented ([alreadyAsked] = false).
     */
    fun shouldAsk(
        isHost: Boolean,
        apiLevel: Int,
        roleAvailable: Boolean,
        roleHeld: Boolean,
        alreadyAsked: Boolean,
    ): Boolean =
        isHost &&
            apiLevel >= Build.VERSION_CODES.Q &&
            roleAvailable &&
            !roleHeld &&
            !alreadyAsked

    /**
     * Checks if the call-screening role is available on this device.
     *
     * Requires API 29+; older APIs always return false.
     */
    fun isRoleAvailable(context: Context): Boolean {
        // RoleManager only exists from API 29, so older devices return false before it is
        // referenced.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false
        // A missing system service reads as "not available".
        val roleManager = context.getSystemService(RoleManager::class.java) ?: return false
        // Any exception from the role query reads as false, so shouldAsk won't prompt.
        return runCatching {
            roleManager.isRoleAvailable(RoleManager.ROLE_CALL_SCREENING)
        }.getOrDefault(false)
    }

    /**
     * Checks if the call-screening role is currently held by this app.
     *
     * Requires API 29+; older APIs always return false.
     */
    fun isRoleHeld(context: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false
        val roleManager = context.getSystemService(RoleManager::class.java) ?: return false
        // A failed query is treated as "not held".
        return runCatching {
            roleManager.isRoleHeld(RoleManager.ROLE_CALL_SCREENING)
        }.getOrDefault(false)
    }

    /**
     * Builds the intent to request the call-screening role.
     *
     * Requires API 29+; returns null on older APIs or on failure.
     */
    fun requestIntent(context: Context): Intent? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null
        val roleManager = context.getSystemService(RoleManager::class.java) ?: return null
        // A null result means the caller has no intent to launch.
        return runCatching {
            roleManager.createRequestRoleIntent(RoleManager.ROLE_CALL_SCREENING)
        }.getOrNull()
    }

    /**
     * Checks if the one-time ask has already been presented (regardless of outcome).
     */
    fun alreadyAsked(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY_ASKED, false)

    /**
     * Marks the ask as presented (idempotent).
     */
    fun markAsked(context: Context) {
        // The flag is set whether or not the user granted the role.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY_ASKED, true).apply()
    }
}
