package com.pritevo.app.shield

import android.content.Context
import android.content.SharedPreferences

/**
 * The set of scam categories currently elevated on this device. An empty set is the default.
 * Persisted so the elevated set survives a restart.
 */
object ImmunityState {
    private const val PREFS = "narea_immunity"
    private const val KEY_ELEVATED = "elevated_categories"
    private const val KEY_LAST_CHECK = "last_check_epoch_ms"

    /**
     * current() and isElevated() never call load. They return the empty set until load or apply
     * has run.
     */
    @Volatile private var elevated: Set<ScamCategory> = emptySet()
    @Volatile private var loaded = false

    fun isElevated(category: ScamCategory?): Boolean = category != null && category in elevated

    fun current(): Set<ScamCategory> = elevated

    /** Epoch-ms of the last check, 0 if never. */
    fun lastCheck(context: Context): Long {
        load(context)
        return prefs(context).getLong(KEY_LAST_CHECK, 0L)
    }

    /** Apply an elevated set: update memory AND persist it with the check time. */
    @Synchronized
    fun apply(context: Context, categories: Set<ScamCategory>, checkedAt: Long) {
        elevated = categories
        // Setting loaded here keeps a later load from replacing this newer set with older stored
        // values.
        loaded = true
        // The write is asynchronous, so the stored copy can briefly lag memory.
        prefs(context).edit()
            .putStringSet(KEY_ELEVATED, categories.map { it.name }.toSet())
            .putLong(KEY_LAST_CHECK, checkedAt)
            .apply()
    }

    @Synchronized
    fun load(context: Context) {
        if (loaded) return
        // orEmpty covers a null result from getStringSet.
        val names = prefs(context).getStringSet(KEY_ELEVATED, emptySet()).orEmpty()
        // Unknown category names are skipped.
        elevated = names.mapNotNull { runCatching { ScamCategory.valueOf(it) }.getOrNull() }.toSet()
        loaded = true
    }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
