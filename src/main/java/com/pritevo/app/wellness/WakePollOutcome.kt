package com.pritevo.app.wellness

/** What one wake poll found (see [WakePollDecision.decide]). */
enum class WakePollOutcome {
    /** Morning, not asked yet, and the phone is on and unlocked: the host is up. */
    HOST_IS_UP,

    /** Morning and not asked yet, but the screen is off or locked: poll again soon. */
    NOT_YET,

    /** Today's morning check is already settled: nothing until tomorrow's morning. */
    ALREADY_ASKED,

    /** Outside the morning window: nothing until the next morning. */
    OUTSIDE_MORNING,
}
