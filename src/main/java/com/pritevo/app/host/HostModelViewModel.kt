/*
 * Loads and updates two host settings, each kept in its own profile row. Each setter reads the
 * current row or a default, changes one field with copy, upserts the result, then calls pushSync.
 */
package com.pritevo.app.host

class HostModelViewModel(
    private val communicationDao: HostCommunicationProfileDao,
    private val accessibilityDao: HostAccessibilityProfileDao,
    private val pushSync: () -> Unit,
) {
    suspend fun loadState(): HostModelSettingsState =
        HostModelSettingsState(
            responseLength = communicationDao.get()?.responseLength ?: ResponseLength.SHORT,
            cognitiveSupportEnabled = accessibilityDao.get()?.cognitiveSupportEnabled ?: false,
        )

    suspend fun setResponseLength(value: ResponseLength) {
        // If no profile is stored, this falls back to a default with preferredLanguage nl-NL. The
        // copy keeps every other stored field.
        val current = communicationDao.get() ?: HostCommunicationProfile(preferredLanguage = "nl-NL")
        communicationDao.upsert(current.copy(responseLength = value))
        pushSync()
    }

    suspend fun setCognitiveSupportEnabled(enabled: Boolean) {
        val current = accessibilityDao.get() ?: HostAccessibilityProfile()
        // Enabling support records host_settings as its source, and disabling it clears the source
        // to null.
        accessibilityDao.upsert(
            current.copy(
                cognitiveSupportEnabled = enabled,
                cognitiveSupportSource = if (enabled) "host_settings" else null,
            ),
        )
        pushSync()
    }
}
