package com.pritevo.app.shield

import android.content.Context
import android.content.SharedPreferences

/**
 * Gezondheidsmetingen van de notificatie-onderschepper: tijdstippen van de laatste
 * notificatie, scan en verbinding, plus het aantal rebind-pogingen.
 */
object ShieldHealth {
    private const val PREFS = "shield_health"
    private const val KEY_LAST_NOTIFICATION = "last_notification_at"
    private const val KEY_LAST_SCAN = "last_scan_at"
    private const val KEY_LAST_CONNECTED = "last_connected_at"
    private const val KEY_REBIND_ATTEMPTS = "rebind_attempts"

    /** Na zo lang zonder notificatie geldt de shield als waarschijnlijk blind (24 uur). */
    const val SILENCE_THRESHOLD_MS = 24L * 60 * 60 * 1000

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    // ── watchdog-metingen (dienst) ───────────────────────────────────────────

    fun recordNotificationSeen(context: Context) {
        // Een binnengekomen notificatie reset ook de rebind-teller.
        prefs(context).edit()
            .putLong(KEY_LAST_NOTIFICATION, System.currentTimeMillis())
            .putInt(KEY_REBIND_ATTEMPTS, 0)
            .apply()
    }

    fun recordScan(context: Context) {
        prefs(context).edit().putLong(KEY_LAST_SCAN, System.currentTimeMillis()).apply()
    }

    fun recordConnected(context: Context) {
        prefs(context).edit().putLong(KEY_LAST_CONNECTED, System.currentTimeMillis()).apply()
    }

    fun lastNotificationAt(context: Context): Long =
        prefs(context).getLong(KEY_LAST_NOTIFICATION, 0L)

    fun lastScanAt(context: Context): Long =
        prefs(context).getLong(KEY_LAST_SCAN, 0L)

    fun lastConnectedAt(context: Context): Long =
        prefs(context).getLong(KEY_LAST_CONNECTED, 0L)

    fun rebindAttempts(context: Context): Int =
        prefs(context).getInt(KEY_REBIND_ATTEMPTS, 0)

    fun recordRebindAttempt(context: Context) {
        prefs(context).edit().putInt(KEY_REBIND_ATTEMPTS, rebindAttempts(context) + 1).apply()
    }

    /**
     * Is de shield waarschijnlijk blind? Alleen als de dienst aan staat, er ooit een
     * notificatie binnenkwam en de laatste langer dan [SILENCE_THRESHOLD_MS] geleden is.
     */
    fun isLikelyBlind(context: Context): Boolean {
        if (!NotificationShieldService.isEnabled(context)) return false
        val last = lastNotificationAt(context)
        if (last == 0L) return false
        return System.currentTimeMillis() - last > SILENCE_THRESHOLD_MS
    }

    fun snapshot(context: Context): Snapshot = Snapshot(
        enabled = NotificationShieldService.isEnabled(context),
        lastNotificationAt = lastNotificationAt(context),
        lastScanAt = lastScanAt(context),
        likelyBlind = isLikelyBlind(context),
    )

    data class Snapshot(
        val enabled: Boolean,
        val lastNotificationAt: Long,
        val lastScanAt: Long,
        val likelyBlind: Boolean,
    )
}
