package com.pritevo.app.companion

import android.content.Context
import com.pritevo.app.R
import com.pritevo.app.data.HouseholdSession
import com.pritevo.app.locale.LocalePreferences
import com.pritevo.app.net.NareaApi
import com.pritevo.app.voice.VoiceGender
import kotlinx.coroutines.withTimeoutOrNull

/**
 * How Narea is voiced: which voice gender fits her name, and how she introduces herself.
 */
object CompanionVoice {

    /**
     * Which voice gender fits [name].
     *
     * Tried in order:
     *
     * 1. the local first-name table ([NameGender]);
     * 2. the server, bounded by [GENDER_LOOKUP_TIMEOUT_MS];
     * 3. `null` when neither knows or the lookup times out.
     */
    suspend fun genderFor(context: Context, name: String): VoiceGender? {
        // A name found in the local table never reaches the server.
        NameGender.guess(name)?.let { return it }
        return withTimeoutOrNull(GENDER_LOOKUP_TIMEOUT_MS) {
            // Each lookup builds a new client carrying the device token. A timeout returns null,
            // just like an unknown name.
            NareaApi().apply { deviceToken = HouseholdSession.deviceToken(context) }
                .nameGender(name, LocalePreferences.getEffective(context))
                ?.toGender()
        }
    }

    /**
     * Only the exact lowercase strings "female" and "male" map to a gender.
     */
    private fun String.toGender(): VoiceGender? = when (this) {
        "female" -> VoiceGender.WOMAN
        "male" -> VoiceGender.MAN
        else -> null // unknown gender
    }

    /** Her introduction sentence with the host's and her own name filled in. */
    fun introduction(context: Context, hostName: String, companionName: String): String =
        context.getString(R.string.companion_name_sample, hostName.trim(), companionName)
            // Tidies spacing left around the filled-in names.
            .replace(" ,", ",")
            .replace("  ", " ")

    /** Upper bound for the server lookup in [genderFor]. */
    private const val GENDER_LOOKUP_TIMEOUT_MS = 4_000L
}
