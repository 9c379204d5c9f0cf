package com.pritevo.app.companion

import android.content.Context
import java.time.LocalDate

/**
 * Stores small onboarding flags (e.g. "the interview already happened") in shared preferences.
 */
object OnboardingPreferences {
    /**
     * These names are what is stored on the device, so renaming the file or any key makes saved
     * flags read as their defaults again.
     */
    private const val PREFS = "onboarding"
    private const val KEY_INTERVIEW_DONE = "interview_done"
    /**
     * Holds LocalDate.toString() output (ISO yyyy-MM-dd), which LocalDate.parse reads back.
     */
    private const val KEY_INTERVIEW_DONE_DATE = "interview_done_date"

    /** Whether the get-to-know-you interview has already taken place. */
    fun isInterviewDone(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY_INTERVIEW_DONE, false)

    /**
     * Marks the interview as done AND records on which day this happened ([LocalDate.now]),
     * see [isOnboardingDayItself].
     */
    fun markInterviewDone(context: Context) {
        // The flag and the date go into one editor and one apply(), so they are written together.
        // apply() updates the in-memory values at once and saves to disk in the background.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean(KEY_INTERVIEW_DONE, true)
            .putString(KEY_INTERVIEW_DONE_DATE, LocalDate.now().toString())
            .apply()
    }

    /**
     * The day the interview was done. `null` when no date was recorded or it cannot be parsed.
     */
    fun interviewDoneDate(context: Context): LocalDate? {
        // If the flag was saved without a date, this returns null and isOnboardingDayItself is
        // false.
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_INTERVIEW_DONE_DATE, null) ?: return null
        // A stored value that does not parse gives null instead of throwing.
        return runCatching { LocalDate.parse(raw) }.getOrNull()
    }

    /**
     * Whether [today] is itself the day the interview was done ([doneDate]).
     *
     * Kept pure, so the date comparison can be tested without preferences.
     */
    fun isOnboardingDayItself(
        interviewDone: Boolean,
        doneDate: LocalDate?,
        today: LocalDate = LocalDate.now(),
    ): Boolean = interviewDone && doneDate == today

    // --- Welcome screen ---

    /** Whether the welcome screen has already been shown. */
    fun hasShownWelcome(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY_WELCOME_SHOWN, false)

    /**
     * This only ever sets the flag to true; nothing in this object clears it again.
     */
    fun markWelcomeShown(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean(KEY_WELCOME_SHOWN, true)
            .apply()
    }

    // --- Feature tour ---

    /** Whether the feature tour has already been shown. */
    fun hasShownFeatureTour(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY_FEATURE_TOUR_SHOWN, false)

    /**
     * Like the welcome flag, this is one-way: once true, this object never sets it back.
     */
    fun markFeatureTourShown(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean(KEY_FEATURE_TOUR_SHOWN, true)
            .apply()
    }

    /**
     * These keys share the "onboarding" file with the interview keys, so every key name must stay
     * distinct.
     */
    private const val KEY_WELCOME_SHOWN = "welcome_shown"
    private const val KEY_FEATURE_TOUR_SHOWN = "feature_tour_shown"
}
