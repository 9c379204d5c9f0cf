package com.pritevo.app.proactive

/**
 * What the watchdog should do for one active session.
 */
internal enum class GuidedHelpOutcome {
    /** Nothing to do yet. */
    WAIT,

    /** Nudge the user once: they have gone quiet. */
    REMIND,

    /** End the conversation — cap hit, or still silent past the reminder. */
    CLOSE
}
