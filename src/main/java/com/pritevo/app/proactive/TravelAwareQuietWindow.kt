package com.pritevo.app.proactive

import com.pritevo.app.locale.HostLanguage

/**
 * Travel-aware quiet window: when the user has an upcoming appointment with a
 * known departure moment, we compute a quiet window that extends from the
 * "depart" moment past the appointment's end — so trigger delivery can be
 * suppressed during the outbound commute, not just during the appointment itself.
 */
object TravelAwareQuietWindow {
    /** Upper bound for the outbound commute span that extends the window (4 h). */
    const val MAX_OUTBOUND_MS = 4L * 60 * 60 * 1_000L

    /** Upper bound for the appointment and for the computed quiet window (8 h). */
    const val MAX_WINDOW_MS = 8L * 60 * 60 * 1_000L

    /**
     * Compute the quiet window for one appointment. Returns `null` when the
     * appointment window is invalid or longer than [MAX_WINDOW_MS], or when the
     * travel-extended window exceeds [MAX_WINDOW_MS].
     *
     * @param appointmentStart start epoch-millis of the appointment
     * @param appointmentEnd   end epoch-millis of the appointment
     * @param departureAt      when the user must leave to arrive on time (epoch-millis),
     *                         or `null` when unknown.
     */
    fun windowFor(
        appointmentStart: Long,
        appointmentEnd: Long,
        departureAt: Long? = null,
    ): LongRange? {
        // Invalid appointment window
        if (appointmentEnd <= appointmentStart) return null
        // Appointment itself is longer than the maximum window
        if (appointmentEnd - appointmentStart > MAX_WINDOW_MS) return null
        // No outbound travel — quiet window = appointment duration only
        if (departureAt == null || departureAt >= appointmentStart) {
            // A departure at or after the start adds no commute time, so only the appointment
            // itself is quiet.
            return appointmentStart until appointmentEnd
        }
        // This is always positive here, because departureAt is before appointmentStart.
        val outboundMs = appointmentStart - departureAt
        // Outbound span too long to be a meaningful commute — skip the
        // quiet-window extension and return the appointment-only window.
        if (outboundMs > MAX_OUTBOUND_MS) {
            // A commute over 4 h is ignored rather than rejected, so the appointment still gets
            // its own quiet window.
            return appointmentStart until appointmentEnd
        }
        // Quiet window spans from departure to appointment end plus the return trip.
        val window = departureAt until (appointmentEnd + outboundMs)
        // Unlike the long-commute branch, an oversized extended window yields null, not the
        // appointment-only window. Example: depart 07:00 for 10:00–13:00 gives 07:00 until 16:00,
        // 9 h, so null.
        return if (window.last - window.first <= MAX_WINDOW_MS) window else null
    }

    /**
     * [[narea:content per_speech]] The natural-language TTS text the departure
     * reminder speaks. Pure (localization only → unit-testable without
     * Android). `destination` is trimmed and interpolated when non-empty,
     * otherwise the generic "your appointment" variant is used.
     *
     * @param destination the appointment location/name; null or
     *   empty → the destination-agnostic variant.
     * @param lang the language code (e.g. "nl", "en"); defaults to the active
     *   [HostLanguage.current].
     */
    fun departureReminderText(
        destination: String?,
        lang: String = com.pritevo.app.locale.HostLanguage.current,
    ): String {
        // Whitespace-only input trims to empty and gets the generic variant.
        val where = destination?.trim().orEmpty()
        // Every language that is not Dutch gets the English text.
        return if (com.pritevo.app.locale.HostLanguage.isDutch(lang)) {
            if (where.isEmpty()) "Het is tijd om te gaan rijden voor je afspraak."
            else "Het is tijd om te gaan rijden naar $where."
        } else {
            if (where.isEmpty()) "It's time to leave for your appointment."
            else "It's time to leave for $where."
        }
    }
}
