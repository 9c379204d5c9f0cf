/*
 * Keeps the device's household link in private SharedPreferences. save writes the household id and
 * pairing code, and the getters read values back, giving null when a key is absent. clear wipes
 * every key. The device counts as connected whenever a household id is stored.
 */
package com.pritevo.app.data

import android.content.Context
import android.content.SharedPreferences

/**
 * Sesión del hogar en el dispositivo.
 */
object HouseholdSession {
    private const val PREFS = "narea_household"

    fun isConnected(context: Context): Boolean = householdId(context) != null

    fun householdId(context: Context): String? =
        prefs(context).getString("householdId", null)

    fun pairingCode(context: Context): String? =
        prefs(context).getString("pairingCode", null)

    fun memberId(context: Context): String? =
        prefs(context).getString("memberId", null)

    fun deviceToken(context: Context): String? =
        prefs(context).getString("deviceToken", null)

    fun save(
        context: Context,
        householdId: String,
        pairingCode: String,
        memberId: String? = null,
        deviceToken: String? = null,
    ) {
        prefs(context).edit()
            .putString("householdId", householdId)
            .putString("pairingCode", pairingCode)
            .apply {
                // Inside this block the receiver is the editor. A null member id or token is
                // skipped, so any value stored earlier stays in place.
                if (memberId != null) putString("memberId", memberId)
                if (deviceToken != null) putString("deviceToken", deviceToken)
            }
            .apply()
    }

    fun clear(context: Context) {
        prefs(context).edit().clear().apply()
    }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
