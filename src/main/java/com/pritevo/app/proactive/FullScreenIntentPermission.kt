package com.pritevo.app.proactive

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

/**
 * Tracks the Android 14+ (API 34) full-screen-intent grant and decides
 * when to ask the user for it. Below 14 it is always granted and never
 * prompts.
 */
object FullScreenIntentPermission {

    private const val PREFS = "narea_fsi_permission"
    private const val KEY_DECLINED_AT = "declined_at"

    /** Set while the permission is needed; makes [shouldAsk] always ask. */
    private const val KEY_NEEDED = "needed"

    /** Re-ask interval after a decline: seven days. */
    const val RE_ASK_AFTER_MS: Long = 7L * 24 * 60 * 60 * 1000

    fun isGranted(context: Context): Boolean {
        // There is no runtime grant to check below API 34, so the permission counts as granted.
        if (Build.VERSION.SDK_INT < 34) return true
        // A missing NotificationManager counts as not granted, so shouldAsk may still nudge.
        val nm = context.getSystemService(NotificationManager::class.java) ?: return false
        // Treat a failing call as not granted.
        return runCatching { nm.canUseFullScreenIntent() }.getOrDefault(false)
    }

    /**
     * Once set, this flag overrides the decline cool-down until clearNeeded removes it.
     */
    fun markNeeded(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY_NEEDED, true).apply()
    }

    fun clearNeeded(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().remove(KEY_NEEDED).apply()
    }

    /**
     * Stores the decline time that starts the RE_ASK_AFTER_MS wait; a later decline restarts it.
     */
    fun markDeclined(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putLong(KEY_DECLINED_AT, System.currentTimeMillis()).apply()
    }

    /**
     * Should an entry point show the permission nudge right now?
     */
    fun shouldAsk(context: Context): Boolean {
        // With no decline stored, declinedAt reads as 0, so the elapsed-time check passes and the
        // nudge shows.
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return shouldAskNow(
            granted = isGranted(context),
            needed = prefs.getBoolean(KEY_NEEDED, false),
            declinedAt = prefs.getLong(KEY_DECLINED_AT, 0L),
            now = System.currentTimeMillis(),
        )
    }

    /**
     * Decision order:
     *  1. Granted → never ask.
     *  2. [needed] is true → always ask.
     *  3. Otherwise → ask unless declined less than [RE_ASK_AFTER_MS] ago.
     */
    internal fun shouldAskNow(granted: Boolean, needed: Boolean, declinedAt: Long, now: Long): Boolean =
        when {
            granted -> false
            // The needed flag outranks a recent decline. Example: declined at t, it asks again
            // from t + 604,800,000 ms. If the clock moves back before t, it does not ask.
            needed -> true
            else -> now - declinedAt >= RE_ASK_AFTER_MS
        }

    /** System page for the full-screen-intent grant. Null below 14. */
    fun settingsIntent(context: Context): Intent? {
        // ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT exists only from API 34.
        if (Build.VERSION.SDK_INT < 34) return null
        // NEW_TASK lets this start from a non-Activity context.
        return Intent(
            Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
            Uri.parse("package:" + context.packageName),
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
}
