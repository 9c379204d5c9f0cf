package com.pritevo.app.wellness

import android.content.Context
import androidx.annotation.StringRes
import com.pritevo.app.R
import com.pritevo.app.companion.OnboardingPreferences
import com.pritevo.app.locale.LocalePreferences
import java.time.LocalDate

/**
 * Tips spoken once after a morning check-in.
 *
 * Only families who completed the interview get tips, one per morning,
 * in order, never repeated. A family that already heard the old feature
 * tour gets none.
 *
 * [pick] returns `null` for anyone who has never finished the interview.
 */
object MorningTips {

    /**
     * Renaming this file or KEY_NEXT makes every stored index read as 0, restarting the sequence.
     */
    private const val PREFS = "narea_morning_tips"
    private const val KEY_NEXT = "next"

    /**
     * Entry order is the Dutch speaking order, and the stored index points into it, so reordering
     * or inserting entries changes which tip a family hears next.
     */
    enum class Tip(@StringRes val text: Int) {
        SOS(R.string.morning_tip_sos),
        AGENDA(R.string.morning_tip_agenda),
        DAY_OVERVIEW(R.string.morning_tip_day_overview),
        GROCERY_ADD(R.string.morning_tip_grocery_add),
        GROCERY_SEND(R.string.morning_tip_grocery_send),
        TALK(R.string.morning_tip_talk),
    }

    /**
     * Dutch gets the full six-step sequence in order. Everyone else gets
     * the three shared-subset lines.
     */
    fun sequence(language: String): List<Tip> =
        if (language == "nl") Tip.entries
        else listOf(Tip.SOS, Tip.AGENDA, Tip.GROCERY_ADD)

    /**
     * The next tip to speak this morning, or null when there's nothing
     * to say. Pure — every input is passed in — so it is unit-testable
     * without a Context or a wall clock.
     *
     * Rules, in order:
     * - No completed interview → never.
     * - Already shown the old tour too → never. The two must not stack.
     * - The interview completed *today* → not yet.
     * - Past the end of the sequence → never; cycling would be a repeat.
     */
    fun pick(
        interviewDone: Boolean,
        interviewDoneDate: LocalDate?,
        heardOldTour: Boolean,
        nextIndex: Int,
        language: String,
        today: LocalDate = LocalDate.now(),
    ): Tip? {
        if (!interviewDone) return null
        // A completed flag with no recorded date also gives null, because the same-day rule can't
        // be checked without the date.
        val completedOn = interviewDoneDate ?: return null
        if (heardOldTour) return null
        // Strictly after: an interview completed on the 10th gives its first tip on the 11th at
        // the earliest. A completion date later than today also gives null.
        if (!today.isAfter(completedOn)) return null
        // Indexes past the end or below zero give null instead of wrapping. The same index points
        // to different tips per language: index 2 is DAY_OVERVIEW in Dutch and GROCERY_ADD
        // otherwise, and 3 to 5 give null outside Dutch.
        return sequence(language).getOrNull(nextIndex)
    }

    /**
     * The line for today's morning check-in, resolved to the active
     * locale, or null. Non-consuming — counting it as spoken is
     * [markSpoken].
     */
    fun lineFor(context: Context): String? {
        val tip = pick(
            interviewDone = OnboardingPreferences.isInterviewDone(context),
            interviewDoneDate = OnboardingPreferences.interviewDoneDate(context),
            heardOldTour = OnboardingPreferences.hasShownFeatureTour(context),
            nextIndex = nextIndex(context),
            language = LocalePreferences.getEffective(context),
        ) ?: return null
        return context.getString(tip.text)
    }

    fun markSpoken(context: Context) {
        val appContext = context.applicationContext
        val prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Increments with no upper bound. Any value past the sequence end makes pick return null.
        prefs.edit().putInt(KEY_NEXT, prefs.getInt(KEY_NEXT, 0) + 1).apply()
    }

    private fun nextIndex(context: Context): Int =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getInt(KEY_NEXT, 0)
}
