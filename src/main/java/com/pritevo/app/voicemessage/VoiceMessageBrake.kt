package com.pritevo.app.voicemessage

import com.pritevo.app.proactive.CrisisSession

/**
 * The recurrence brake for Voice Messages. Pure / I/O-free; the caller supplies
 * the clock.
 *
 * A further play needs an explicit repeat (`explicitRepeat`); otherwise it is
 * blocked within the window after an in-app play, or when the crisis session
 * reports the recording as already played.
 */
class VoiceMessageBrake(
    /** How soon after the last play a repeat is blocked, in ms. */
    private val windowMs: Long = DEFAULT_WINDOW_MS,
) {
    /** voice-message id → the time (ms epoch) it was last played in-app. */
    private val lastPlayed = HashMap<String, Long>()

    sealed interface Verdict {
        /** Play; the caller should then `markPlayed(id, now)`. */
        data object Play : Verdict

        /** Hold it back. [playedAt] is when it was last played (in-app or cross-channel). */
        data class Blocked(val playedAt: Long) : Verdict
    }

    /**
     * Decides whether to play voice message [id].
     *   • [explicitRepeat] → always play;
     *   • an in-app play within the window blocks a further one;
     *   • otherwise — consult the `crisis` session: if it recorded a play of
     *     this recording, hold this one back.
     */
    @Synchronized
    fun check(id: String, now: Long, explicitRepeat: Boolean, crisis: CrisisSession? = null): Verdict {
        // Skips both checks and records nothing; the caller still marks the play.
        if (explicitRepeat) return Verdict.Play
        val playedAt = lastPlayed[id]
        // Strict less-than: with the default window, a play at 0 blocks until 1,799,999 ms and
        // allows at 1,800,000. A clock behind playedAt also blocks.
        if (playedAt != null && now - playedAt < windowMs) return Verdict.Blocked(playedAt)
        // The crisis record has no window, so any play it reports blocks however long ago.
        val crossChannel = crisis?.recordingPlayedAt(id)
        if (crossChannel != null) return Verdict.Blocked(crossChannel)
        return Verdict.Play
    }

    /** Records that [id] was just played in-app. */
    @Synchronized
    fun markPlayed(id: String, now: Long) {
        // Overwrites, so only the latest play counts; entries are never removed.
        lastPlayed[id] = now
    }

    companion object {
        /** The app-wide shared instance. */
        val shared = VoiceMessageBrake()

        /** 30 minutes. */
        private const val DEFAULT_WINDOW_MS: Long = 30L * 60_000L
    }
}
