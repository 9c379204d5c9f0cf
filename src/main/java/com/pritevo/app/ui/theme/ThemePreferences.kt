/*
 * Keeps a single process-wide Compose state for the theme choice, created from a ThemeStore on the
 * first state call and updated in place by set so readers recompose. The Context overloads wrap
 * private shared preferences in a ThemeStore and delegate to the store-based methods. Choices are
 * stored as enum names.
 */
package com.pritevo.app.ui.theme

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf

/**
 * Persists the user's theme choice and exposes it as Compose state so the
 * whole theme re-renders when it changes. Default is SYSTEM.
 */
object ThemePreferences {
    private const val KEY = "theme_choice"
    private const val PREFS = "narea_theme"

    @Volatile
    private var state: MutableState<ThemeChoice>? = null

    /**
     * Null or any string matching no enum name yields SYSTEM.
     */
    internal fun parse(raw: String?): ThemeChoice = ThemeChoice.entries.firstOrNull { it.name == raw } ?: ThemeChoice.SYSTEM

    internal fun load(store: ThemeStore): ThemeChoice = parse(store.read())

    internal fun save(
        store: ThemeStore,
        choice: ThemeChoice,
    ) {
        store.write(choice.name)
    }

    private fun store(context: Context) =
        object : ThemeStore {
            private val prefs =
                context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

            override fun read(): String? = prefs.getString(KEY, null)

            override fun write(value: String) {
                prefs.edit().putString(KEY, value).apply()
            }
        }

    @Synchronized
    internal fun state(store: ThemeStore): State<ThemeChoice> {
        val current = state
        // Only the first call reads storage; later calls return the cached state whatever store is
        // passed.
        if (current != null) return current
        val created = mutableStateOf(load(store))
        state = created
        return created
    }

    fun state(context: Context): State<ThemeChoice> = state(store(context))

    fun get(context: Context): ThemeChoice = state(context).value

    fun set(
        context: Context,
        choice: ThemeChoice,
    ) = set(store(context), choice)

    @Synchronized
    internal fun set(
        store: ThemeStore,
        choice: ThemeChoice,
    ) {
        // Persists first; if state was never requested, it is created with this choice, so no
        // store read follows.
        save(store, choice)
        val s = state
        if (s == null) state = mutableStateOf(choice) else s.value = choice
    }
}
