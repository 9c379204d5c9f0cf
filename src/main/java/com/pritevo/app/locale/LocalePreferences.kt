package com.pritevo.app.locale

import android.content.Context

import java.util.Locale

/**
 * In-app language preference helper. Stores the user-chosen locale
 * tag (`nl`, `en`, `de`, `es`) in SharedPreferences; [get] returns
 * `null` when nothing has been chosen.
 */
object LocalePreferences {
    private const val PREFS = "narea_locale"
    private const val KEY_LANG = "app_language"

    /**
     * Membership decides fallback: HostStrings serves other codes in English, and getEffective
     * ignores an unsupported device language.
     */
    val SUPPORTED: List<String> = listOf("nl", "en", "de", "es")

    /**
     * Unknown codes display as the raw code itself.
     */
    fun label(code: String): String = when (code) {
        "nl" -> "Nederlands"
        "en" -> "English"
        "de" -> "Deutsch"
        "es" -> "Español"
        else -> code
    }

    fun shortLabel(code: String): String = code.uppercase()

    /** Stored language tag, or null if the user has not picked one. */
    fun get(context: Context): String? =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_LANG, null)

    /**
     * The language the app should actually run in: the stored pick if there is one, otherwise the
     * device locale when it's supported, otherwise Dutch.
     */
    fun getEffective(context: Context): String =
        get(context) ?: Locale.getDefault().language.takeIf { it in SUPPORTED } ?: "nl"

    /**
     * Persist the chosen language. Also mirrors it into [HostLanguage] so non-Compose callers
     * resolve strings in the new language immediately.
     */
    fun set(context: Context, code: String) {
        // apply() writes asynchronously, while HostLanguage updates right away, so in-process
        // readers see the new code before it reaches disk.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_LANG, code)
            .apply()
        HostLanguage.set(code)
    }

    /**
     * Removes only the stored pick. HostLanguage keeps its current value until set is called
     * again.
     */
    fun clear(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .remove(KEY_LANG)
            .apply()
    }

    /** Whether the user has explicitly picked a language. */
    fun hasChosen(context: Context): Boolean = get(context) != null
}
