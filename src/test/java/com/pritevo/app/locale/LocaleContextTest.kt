/*
 * Checks that LocaleContext.wrap returns a context whose configuration and resources follow the
 * language saved in LocalePreferences, and that it also sets HostLanguage.current. With no saved
 * choice, a device language that is not supported falls back to Dutch. After each test, the JVM
 * default locale and HostLanguage are restored.
 */
package com.pritevo.app.locale

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocaleContextTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    private val deviceLocale = Locale.getDefault()

    @After fun restore() {
        Locale.setDefault(deviceLocale)
        HostLanguage.set("nl")
    }

    @Test
    fun wrapGivesTheChosenLanguagesStrings() {
        LocalePreferences.set(ctx, "de")

        val wrapped = LocaleContext.wrap(ctx)

        assertEquals("de", wrapped.resources.configuration.locales[0].language)
        // The platform's own cancel string shows that the resources were switched along with the
        // configuration.
        assertEquals("Abbrechen", wrapped.getString(android.R.string.cancel))
        assertEquals("de", HostLanguage.current)
    }

    @Test
    fun withoutAChoiceAnUnsupportedDeviceLanguageGivesDutch() {
        Locale.setDefault(Locale.JAPANESE)

        val wrapped = LocaleContext.wrap(ctx)

        assertEquals("nl", wrapped.resources.configuration.locales[0].language)
        assertEquals("Annuleren", wrapped.getString(android.R.string.cancel))
    }
}
