package com.pritevo.app.proactive

/**
 * Voorkom sferen-mismatches: proactieve berichten met een groet die niet bij het
 * huidige dagdeel past, zoals "goedemorgen" om 12u.
 *
 * Veiligheidsklep: dagdeel-woorden die letterlijk in de vraag of de host-tekst
 * voorkomen worden niet als mismatch gemarkeerd.
 */
object DaypartGuard {
    enum class Daypart { MORNING, AFTERNOON, EVENING, NIGHT }

    /**
     * Hours outside 0..23, such as -1 or 24, fall through to NIGHT.
     */
    fun daypartOf(hour: Int): Daypart = when (hour) {
        in 5..11 -> Daypart.MORNING
        in 12..17 -> Daypart.AFTERNOON
        in 18..23 -> Daypart.EVENING
        else -> Daypart.NIGHT
    }

    private val MORNING_ONLY = listOf(
        "goedemorgen", "goeiemorgen", "ontbijt", "ontbeten", "ontbijten",
        "wakker geworden", "net wakker", "uit bed komen", "eruit komen",
        "op te staan", "opstaan", "hoe was je nacht", "vannacht geslapen",
        "geslapen vannacht"
    )

    private val EVENING_ONLY = listOf(
        "welterusten", "slaap lekker", "slaap zacht", "goedenavond",
        "goedenacht", "fijne avond", "fijne nacht"
    )

    /**
     * True als [reply] een woord bevat dat niet bij dit dagdeel past.
     * [question]/[hostText] zijn de veiligheidsklep-context; een woord dat
     * daarin voorkomt mag blijven.
     */
    fun conflicts(hour: Int, question: String?, hostText: String?, reply: String?): Boolean {
        val r = reply?.lowercase().orEmpty()
        // A null or blank reply never counts as a conflict.
        if (r.isBlank()) return false
        val ctx = (question.orEmpty() + " " + hostText.orEmpty()).lowercase()
        // Afternoon bans both lists. Night shares evening's list, so "welterusten" at 02:00 is
        // allowed.
        val banned = when (daypartOf(hour)) {
            Daypart.MORNING -> EVENING_ONLY
            Daypart.AFTERNOON -> MORNING_ONLY + EVENING_ONLY
            Daypart.EVENING, Daypart.NIGHT -> MORNING_ONLY
        }
        // This is a plain substring test, so a banned phrase inside a longer word also matches. A
        // phrase that also appears in the question or host text is exempt.
        return banned.any { r.contains(it) && !ctx.contains(it) }
    }
}
