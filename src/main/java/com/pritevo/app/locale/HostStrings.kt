package com.pritevo.app.locale

import android.content.Context
import android.content.res.Configuration

import java.util.Locale

/**
 * String lookup that respects the in-app language picker instead of the device locale.
 * [get] resolves a resource directly against the requested language.
 */
object HostStrings {
    /**
     * The resource language for [code]: the code itself when it is one of
     * [LocalePreferences.SUPPORTED], otherwise English.
     */
    fun resourceLanguage(code: String): String =
        if (code in LocalePreferences.SUPPORTED) code else "en"

    /**
     * Resolve string [resId] in language [code], regardless of the device locale. Defaults to the
     * live [HostLanguage].
     */
    fun get(context: Context, resId: Int, code: String = HostLanguage.current): String {
        // Copy the configuration so the caller's own resources keep the device locale and only the
        // derived context carries the override.
        val config = Configuration(context.resources.configuration)
        // Unsupported codes resolve against English resources.
        config.setLocale(Locale(resourceLanguage(code)))
        return context.createConfigurationContext(config).getString(resId)
    }
}
