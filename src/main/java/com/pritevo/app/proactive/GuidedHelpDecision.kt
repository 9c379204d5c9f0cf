package com.pritevo.app.proactive

/**
 * Pure decision matrix for a Guided Help session's watchdog.
 *
 * A session past [MAX_SESSION_AGE_MS] or at [MAX_TURNS] exchanges is closed
 * regardless of activity. Otherwise the user is reminded once after
 * [REMINDER_AFTER_MS] of silence, and the session is closed when the silence
 * lasts a further [CLOSE_AFTER_REMINDER_MS] after that reminder.
 */
internal object GuidedHelpDecision {
    /** Reminder after 10 min of silence. */
    const val REMINDER_AFTER_MS = 10L * 60_000L

    /** Close a further 15 min after the reminder if still silent. */
    const val CLOSE_AFTER_REMINDER_MS = 15L * 60_000L

    /** Hard cap on session length regardless of activity. */
    const val MAX_SESSION_AGE_MS = 60L * 60_000L

    /** Max user+assistant pairs carried per session. */
    const val MAX_HISTORY_PAIRS = 12

    /** Max exchanges before forced close. */
    const val MAX_TURNS = 12

    fun decide(
        startedAt: Long,
        lastActivityAt: Long,
        now: Long,
        reminderSent: Boolean,
        turns: Int
    ): GuidedHelpOutcome = when {
        // The age and turn caps come first, so they close even a session that was just active or
        // still owes its reminder.
        now - startedAt >= MAX_SESSION_AGE_MS -> GuidedHelpOutcome.CLOSE
        turns >= MAX_TURNS -> GuidedHelpOutcome.CLOSE
        !reminderSent -> {
            // The threshold uses >=, so exactly 10 minutes of silence already reminds.
            if (now - lastActivityAt >= REMINDER_AFTER_MS) GuidedHelpOutcome.REMIND else GuidedHelpOutcome.WAIT
        }
        // Silence is counted from the last activity, so the reminder's own delay is included.
        now - lastActivityAt >= REMINDER_AFTER_MS + CLOSE_AFTER_REMINDER_MS -> GuidedHelpOutcome.CLOSE
        else -> GuidedHelpOutcome.WAIT
    }
}
