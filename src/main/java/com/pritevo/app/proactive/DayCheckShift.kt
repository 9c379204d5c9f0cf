package com.pritevo.app.proactive

/**
 * Herleidt een dagcheck-verschuiving: welk dagmoment bij welke
 * dagritme-sleutel hoort, en hoe de tijd eruitziet (HH:MM).
 */
object DayCheckShift {

    /**
     * Verschuif-aanvraag. `check` is het dagmoment
     * (ontbijt/lunch/avondeten), `time` de gewenste tijd (HH:MM).
     */
    data class Request(val check: String, val time: String)

    /** Dagmoment → profiel-sleutel. Onbekend moment → niets. */
    private val PROFILE_KEYS = mapOf(
        "ontbijt" to "breakfast_time",
        "lunch" to "lunch_time",
        "avondeten" to "dinner_time",
    )

    /** De profiel-sleutel voor dit dagmoment, of null als er geen is. */
    fun profileKeyFor(check: String): String? = PROFILE_KEYS[check.trim().lowercase()]

    /** Een tijd in HH:MM (zachte invoer), of null als het geen uur+minuut is. */
    fun normalizedTime(raw: String): String? {
        val m = CLOCK.find(raw.trim()) ?: return null
        val hour = m.groupValues[1].toIntOrNull() ?: return null
        val min = m.groupValues[2].toIntOrNull() ?: return null
        // The pattern allows hours up to 99, so this rejects 24:00 or 7:60. "7:05" becomes
        // "07:05".
        if (hour !in 0..23 || min !in 0..59) return null
        return "%02d:%02d".format(hour, min)
    }

    /**
     * Pak uit een aanvraag de (profiel-sleutel, HH:MM) die verschoven
     * moet worden, of null als die onvolledig of niet passend is.
     */
    fun resolve(request: Request?): Pair<String, String>? {
        if (request == null) return null
        // Trim and lowercase make " Lunch " map to lunch_time.
        val key = profileKeyFor(request.check) ?: return null
        val time = normalizedTime(request.time) ?: return null
        return key to time
    }

    /**
     * Anchored, so extra text such as "7:30:00" never matches, and minutes need exactly two
     * digits.
     */
    private val CLOCK = Regex("""^(\d{1,2}):(\d{2})$""")
}
