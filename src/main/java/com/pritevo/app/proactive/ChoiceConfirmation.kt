package com.pritevo.app.proactive

import android.content.Context

import com.pritevo.app.R

/**
 * Bevestigingsregel per [InteractionOption]-actie, centraal zodat elke plek
 * dezelfde bevestiging toont.
 *
 * [lineFor] geeft een sleutel terug, geen string. De string-fabriek ([textFor])
 * is de enige Android-koppeling.
 */
object ChoiceConfirmation {

    /** Bevestigingsregel zonder Android-string-afhankelijkheid (puur testbaar). */
    enum class Line {
        /** `trigger.snooze` met minuten. */
        SNOOZE_MINUTES,
        /** `trigger.snooze` zonder minuten. */
        SNOOZE,
        /** `medication.confirm_taken`. */
        TAKEN,
        /** `trigger.dismiss`. */
        DISMISSED,
        /** Elke andere actie. */
        NOTED,
    }

    /**
     * Kies de bevestigingsregel voor [option]. Uitstel-minuten komen uit
     * `parameters.minutes`.
     */
    fun lineFor(option: InteractionOption): Line = when (option.action) {
        "trigger.snooze" -> if (option.parameters?.get("minutes").isNullOrBlank()) {
            // A missing or blank minutes value gets the plain line, so the text never shows an
            // empty number.
            Line.SNOOZE
        } else {
            Line.SNOOZE_MINUTES
        }
        "medication.confirm_taken" -> Line.TAKEN
        "trigger.dismiss" -> Line.DISMISSED
        else -> Line.NOTED
    }

    /** Beëindigt deze keuze het gesprek? Zo bij uitstellen en bij medicatie genomen. */
    fun endsConversation(option: InteractionOption): Boolean =
        option.action == "trigger.snooze" || option.action == "medication.confirm_taken"

    /**
     * This is the only Android-bound step. The minutes are passed to the string as the raw
     * parameter text, without parsing.
     */
    fun textFor(context: Context, option: InteractionOption): String {
        return when (lineFor(option)) {
            Line.SNOOZE_MINUTES -> {
                // This is non-blank here, because lineFor only returns SNOOZE_MINUTES when it is.
                val minutes = option.parameters?.get("minutes")
                context.getString(R.string.companion_proactive_snooze_minutes, minutes)
            }
            Line.SNOOZE -> context.getString(R.string.companion_proactive_snooze)
            Line.TAKEN -> context.getString(R.string.proactive_medication_taken_confirmed)
            Line.DISMISSED -> context.getString(R.string.companion_proactive_dismissed)
            Line.NOTED -> context.getString(R.string.companion_proactive_noted)
        }
    }
}
