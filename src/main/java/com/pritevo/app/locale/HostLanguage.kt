package com.pritevo.app.locale

/**
 * The host's currently chosen app language, readable from anywhere, including non-Compose code.
 * Updated through [LocalePreferences.set].
 */
object HostLanguage {
    /**
     * Volatile so a language set on one thread is seen by readers on any other thread.
     */
    @Volatile
    var current: String = "nl"
        private set

    fun set(code: String) {
        current = code
    }

    fun isDutch(code: String = current): Boolean = code == "nl"

    /** Pick `nl` when the code is Dutch, else `en`. */
    fun <T> pick(nl: T, en: T, code: String = current): T = if (isDutch(code)) nl else en
}
