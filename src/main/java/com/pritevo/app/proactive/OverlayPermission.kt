package com.pritevo.app.proactive

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

/**
 * The "draw over other apps" special permission.
 */
object OverlayPermission {

    private const val PREFS = "narea_overlay_permission"
    private const val KEY_OFFERED = "offered"

    /**
     * Any exception from canDrawOverlays counts as not granted.
     */
    fun isGranted(context: Context): Boolean =
        runCatching { Settings.canDrawOverlays(context) }.getOrDefault(false)

    /** Whether the settings screen was already offered once. */
    fun wasOffered(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY_OFFERED, false)

    /**
     * apply() updates the in-memory value at once, so wasOffered sees true straight after, even
     * before the disk write finishes.
     */
    fun markOffered(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY_OFFERED, true).apply()
    }

    /** The per-app overlay permission settings screen. */
    fun settingsIntent(context: Context): Intent =
        Intent(
            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            Uri.parse("package:${context.packageName}"),
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
}
