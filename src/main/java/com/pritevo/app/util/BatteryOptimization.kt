package com.pritevo.app.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings

/**
 * Battery-optimisation helpers.
 *
 * Usage:
 *   if (!BatteryOptimization.isIgnoring(context)) {
 *       BatteryOptimization.request(context)
 *   }
 */
object BatteryOptimization {

    /** True when N-AREA is already exempt from battery optimisation. */
    fun isIgnoring(context: Context): Boolean {
        val pm = context.getSystemService(PowerManager::class.java) ?: return true
        return pm.isIgnoringBatteryOptimizations(context.packageName)
    }

    private const val PREFS = "narea_battery"

    /** True when we've already sent the request once this install. */
    fun hasPrompted(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("prompted", false)

    /**
     * Request battery exemption ONLY if we are not exempt yet and were never
     * asked before. The [hasPrompted] flag is stored before the dialog opens,
     * so the request is never fired a second time.
     */
    fun promptOnce(context: Context) {
        if (isIgnoring(context)) return
        if (hasPrompted(context)) return
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean("prompted", true).apply()
        request(context)
    }

    /**
     * Open the system "Ignore battery optimisations" dialog for N-AREA.
     */
    fun request(context: Context) {
        val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
            data = Uri.parse("package:${context.packageName}")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // A failure to open the dialog is ignored.
        runCatching { context.startActivity(intent) }
    }
}
