package com.pritevo.app.locale

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/** Gives the app's contexts the language that [LocalePreferences] holds. */
object LocaleContext {
    /** [base] with its configuration set to the effective app language. */
    fun wrap(base: Context): Context {
        val config = Configuration(base.resources.configuration)
        config.setLocale(Locale.forLanguageTag(LocalePreferences.getEffective(base)))
        return base.createConfigurationContext(config)
    }
}
