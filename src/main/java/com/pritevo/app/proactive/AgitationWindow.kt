package com.pritevo.app.proactive

/**
 * Sliding-window detection of a possibly-agitated user: if enough recent signal timestamps fall
 * inside the window, the user looks agitated.
 */
object AgitationWindow {
    /** How far back a signal counts. */
    const val WINDOW_MILLIS: Long = 10 * 60 * 1000
    /** At least this many in-window signals means the user looks agitated. */
    const val SIGNALS_FOR_AGITATION = 3

    /** Signals inside the window ending at [now]; older ones are ignored. */
    fun withinWindow(signals: List<Long>, now: Long): List<Long> =
        signals.filter { ts -> (now - ts) < WINDOW_MILLIS }

    /** True iff at least [SIGNALS_FOR_AGITATION] signals fall inside the window ending at [now]. */
    fun isAgitated(signals: List<Long>, now: Long): Boolean =
        withinWindow(signals, now).size >= SIGNALS_FOR_AGITATION
}
