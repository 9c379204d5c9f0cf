/*
 * Persists the chosen voice gender by its enum name in private shared preferences. It defaults to
 * WOMAN when nothing valid is stored and maps the choice to an API string.
 */
package com.pritevo.app.voice

import android.content.Context

object VoicePreferences {

    private const val PREFS = "narea_voice"
    private const val KEY_GENDER = "voice_gender"

    fun get(context: Context): VoiceGender? {
        val name = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_GENDER, null) ?: return null
        // A stored name that matches no enum constant reads as unchosen instead of throwing.
        return runCatching { VoiceGender.valueOf(name) }.getOrNull()
    }

    fun set(context: Context, gender: VoiceGender) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_GENDER, gender.name).apply()
    }

    fun hasChosen(context: Context): Boolean = get(context) != null

    fun getOrDefault(context: Context): VoiceGender = get(context) ?: VoiceGender.WOMAN

    fun apiValue(gender: VoiceGender): String = if (gender == VoiceGender.MAN) "male" else "female"
}
