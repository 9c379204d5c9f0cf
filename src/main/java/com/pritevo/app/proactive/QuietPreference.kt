package com.pritevo.app.proactive

import android.content.Context
import com.pritevo.app.agenda.NareaDatabase
import com.pritevo.app.profile.readBoolean

/**
 * "This person prefers quiet" — the read side of the flag.
 *
 * The flag lives at key [FLAG] of the `social` profile section. When it cannot be read,
 * this returns false.
 */
object QuietPreference {

    const val FLAG = "prefers_quiet"

    /**
     * A null section counts as no preference.
     */
    fun isOn(socialJson: String?): Boolean =
        socialJson != null && readBoolean(socialJson, FLAG)

    suspend fun isOn(context: Context): Boolean =
        isOn(
            runCatching {
                // A missing row, a missing section or any exception ends as null, so the
                // preference reads as off.
                NareaDatabase.get(context).cachedProfileSectionDao().get("social")?.dataJson
            }.getOrNull()
        )

    /**
     * With a quiet preference, a list of three or more drinking moments is reduced to the
     * first and the last. Shorter lists are returned untouched.
     */
    fun thinOutDrinkMoments(minutes: List<Int>, quiet: Boolean): List<Int> =
        if (quiet && minutes.size >= 3) listOf(minutes.first(), minutes.last()) else minutes

    /**
     * The gap between two activity check-ins: five hours with a quiet preference, otherwise
     * the given default.
     */
    fun activityGapMinutes(quiet: Boolean, defaultGap: Int): Int =
        if (quiet) 5 * 60 else defaultGap
}
