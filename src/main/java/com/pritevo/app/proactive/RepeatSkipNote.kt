package com.pritevo.app.proactive

/**
 * The sentence telling the model WHY the repeat was skipped: because the
 * question was answered, because it expired, and whether the morning check
 * stays open until the deadline.
 */
object RepeatSkipNote {
    fun text(answered: Boolean, waitsForDeadline: Boolean): String = when {
        // This combined case must stay first. Otherwise the answered branch or the deadline branch
        // alone would drop half of the reason given to the model.
        waitsForDeadline && answered ->
            "herhaling overgeslagen: lokaal als beantwoord gemarkeerd, " +
                "ochtendcheck blijft open tot de deadline"
        waitsForDeadline ->
            "herhaling overgeslagen: de vraag is verlopen, " +
                "ochtendcheck blijft open tot de deadline"
        answered -> "herhaling overgeslagen: de vraag is al beantwoord"
        else -> "herhaling overgeslagen: de vraag is verlopen"
    }
}
