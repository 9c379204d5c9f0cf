package com.pritevo.app.proactive

import android.content.Context
import java.time.LocalDate

/**
 * Voorkeuren voor de ochtend-begroeting (DAY_START).
 *
 * Houdt bij hoe vaak de gebruiker op rij het dagoverzicht afslaat.
 * Na vijf ontkeningen op rij wordt de ochtend-begroeting permanent uitgeschakeld.
 *
 * Opslag in SharedPreferences: het is een kleine teller + vlag.
 */
object DayStartPreferences {
    private const val PREFS = "day_start"
    private const val KEY_CONSECUTIVE_DECLINES = "consecutive_declines"
    private const val KEY_PERMANENTLY_DISMISSED = "permanently_dismissed"
    private const val KEY_SUPPRESSED_UNTIL_DATE = "suppressed_until_date"

    /** True als de ochtend-begroeting permanent uitgeschakeld is (na 5 ontkeningen). */
    fun isPermanentlyDismissed(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY_PERMANENTLY_DISMISSED, false)

    /** Dag vanaf wanneer een volgende begroeting weer toegestaan is, of null. */
    fun suppressedUntilDate(context: Context): LocalDate? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A missing key means no suppression.
        val str = prefs.getString(KEY_SUPPRESSED_UNTIL_DATE, null) ?: return null
        return try {
            // Reads the ISO yyyy-MM-dd form that recordDecline writes with LocalDate.toString. Any
            // parse failure gives null, so the greeting is not suppressed.
            LocalDate.parse(str)
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * True als plaatsing van een ochtend-begroeting vandaag is toegestaan.
     * Fail-open: een onleesbare onderdruk-datum telt als geen onderdrukking.
     */
    fun isEligibleToday(context: Context, today: LocalDate): Boolean {
        if (isPermanentlyDismissed(context)) return false
        val until = suppressedUntilDate(context)
        // Tijdens een pauze (streak 3/4) blokkeren we de dagen vóór de einddatum; vanaf de
        // einddatum zelf mag de begroeting weer.
        if (until != null && until.isAfter(today)) return false
        return true
    }

    /**
     * Registreer een ontkenning (teller +1).
     * Bij streak 3 of 4: dagen onderdrukken, maar streak NIET reseten.
     * Bij streak ≥5 (permanent): nooit meer.
     *
     * @param context Android-context
     * @param today Huidige datum (nodig voor de onderdruk-berekening bij streak 3/4)
     */
    fun recordDecline(context: Context, today: LocalDate) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A decline never lowers the count; only recordAccept resets it.
        val newCount = (prefs.getInt(KEY_CONSECUTIVE_DECLINES, 0)) + 1

        val editor = prefs.edit().putInt(KEY_CONSECUTIVE_DECLINES, newCount)

        // Counts 1 and 2 only raise the counter. A fourth decline overwrites the earlier date.
        // From five on, the permanent flag is set and the stored date stays, but isEligibleToday
        // checks the flag first.
        when {
            newCount == 3 -> {
                // Pauze tot over 3 dagen.
                editor.putString(KEY_SUPPRESSED_UNTIL_DATE, today.plusDays(3).toString())
            }
            newCount == 4 -> {
                // Pauze tot over 5 dagen.
                editor.putString(KEY_SUPPRESSED_UNTIL_DATE, today.plusDays(5).toString())
            }
            newCount >= 5 -> {
                editor.putBoolean(KEY_PERMANENTLY_DISMISSED, true)
            }
        }
        // apply() writes asynchronously, so a read straight after may still see the old value.
        editor.apply()
    }

    /** Registreer een bevestiging: streak + suppressie volledig resetten. */
    fun recordAccept(context: Context) {
        // The permanent flag is left untouched, so a dismissal reached at five declines stays in
        // place here.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putInt(KEY_CONSECUTIVE_DECLINES, 0)
            .remove(KEY_SUPPRESSED_UNTIL_DATE)
            .apply()
    }
}
