package com.pritevo.app.data

import android.content.Context
import android.content.SharedPreferences

/** Records whether the voice-enrolment onboarding was completed, and at which version. */
object VoiceEnrollmentOnboarding {
    private const val PREFS = "narea_voice_enrollment_onboarding"
    const val CURRENT_VERSION = 2

    fun hasCompleted(context: Context): Boolean =
        isCurrent(
            completed = prefs(context).getBoolean("completed", false),
            version = prefs(context).getInt("version", 1),
        )

    /** Completion only counts when it was recorded at [CURRENT_VERSION] or later. */
    fun isCurrent(completed: Boolean, version: Int): Boolean =
        completed && version >= CURRENT_VERSION

    /**
     * Stamps CURRENT_VERSION, so raising it later makes everyone repeat the onboarding.
     */
    fun setCompleted(context: Context) {
        prefs(context).edit()
            .putBoolean("completed", true)
            .putInt("version", CURRENT_VERSION)
            .apply()
    }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
