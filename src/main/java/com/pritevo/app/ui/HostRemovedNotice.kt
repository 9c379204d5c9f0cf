package com.pritevo.app.ui

import android.content.Context
import android.content.SharedPreferences

import kotlinx.coroutines.flow.MutableStateFlow

object HostRemovedNotice {

    private const val PREFS = "narea_host_removed"
    private const val KEY = "pending"

    /** Observed by the composable; true while a notice is pending in this process. */
    val live = MutableStateFlow(false)

    private fun prefs(c: Context) =
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Persists the pending flag and flips [live] so an open app shows the notice immediately. */
    fun mark(c: Context) {
        // apply() writes to disk in the background, while pending() in this process sees the new
        // value at once; live covers an already open screen.
        prefs(c).edit().putBoolean(KEY, true).apply()
        live.value = true
    }

    /** Is there an unacknowledged notice? */
    fun pending(c: Context): Boolean = prefs(c).getBoolean(KEY, false)

    /** Notice acknowledged. */
    fun consume(c: Context) {
        prefs(c).edit().putBoolean(KEY, false).apply()
        live.value = false
    }
}
