package com.pritevo.app.voice

/**
 * Self-tuning stop criteria. The follow-up window grows when a take closes
 * suspiciously fast; the grown value is persisted (SpeechPaceStore) so the
 * lesson survives restarts.
 */
object SpeechPace {
    /** Start value before anything closed yet. */
    const val START_WINDOW_MS = 900L
    /** The old fixed window. */
    const val OLD_FIXED_WINDOW_MS = 1500L
    /** How much the window grows per suspicious close. */
    const val GROWTH_STEP_MS = 250L
    /** The window never grows past this (patience has a ceiling). */
    const val MAX_WINDOW_MS = 5000L
    /** The window never shrinks under this. */
    const val MIN_WINDOW_MS = 700L
    /** A transcript this short (words, after a premature close) was a fragment. */
    const val FRAGMENT_MAX_WORDS = 3
    /** A reopen this soon after a close signals the close was premature. */
    const val FOLLOW_UP_WINDOW_MS = 5_000L
    /** Default startup patience before giving up waiting for speech. */
    const val NO_SPEECH_MS = 8_000L
    /** How many windows a recording may run on top of BASE_RECORDING_MS. */
    const val MAX_RECORDING_PER_WINDOW = 4
    /** Base length a recording may run, before the window-based extra. */
    const val BASE_RECORDING_MS = 12_000L
    /** Hard cap on a recording's length, so the mic can't stay open forever. */
    const val MAX_RECORDING_CEILING_MS = 25_000L
    const val CHECK_NO_SPEECH_MS = 14_000L

    /** Pure: the window to use, given whatever was stored (default until known). */
    fun windowFrom(storedMs: Long?): Long =
        (storedMs ?: START_WINDOW_MS).coerceIn(MIN_WINDOW_MS, MAX_WINDOW_MS)

    /** Pure: does this (gap, transcript) signal a premature close worth growing? */
    fun isPrematureClose(gapMs: Long, transcript: String): Boolean {
        // The range is inclusive. A gap of exactly 5000 ms still counts, while a negative gap (a
        // start recorded before the close) never does.
        if (gapMs !in 0..FOLLOW_UP_WINDOW_MS) return false
        // Counting only non-blank tokens keeps an empty transcript at 0 words instead of 1.
        val words = transcript.trim().split(Regex("\\s+"))
            .count { it.isNotBlank() }
        // An empty transcript never counts as a fragment. "ja hoor" (2 words) does.
        return words in 1..FRAGMENT_MAX_WORDS
    }

    /** Pure: no speech was heard before the startup patience ran out. */
    fun shouldGiveUpWaiting(
        elapsedMs: Long, heardSpeech: Boolean,
        noSpeechMs: Long = NO_SPEECH_MS
    ): Boolean = !heardSpeech && elapsedMs > noSpeechMs

    /** Pure: the grown value — one step up, capped at MAX_WINDOW_MS. */
    fun grown(windowMs: Long): Long = (windowMs + GROWTH_STEP_MS).coerceAtMost(MAX_WINDOW_MS)

    /** Pure: longest a recording may last for the given window — the base plus
     *  MAX_RECORDING_PER_WINDOW windows, capped at MAX_RECORDING_CEILING_MS. */
    fun maxRecordingFor(windowMs: Long): Long =
        (BASE_RECORDING_MS + MAX_RECORDING_PER_WINDOW * windowMs)
            .coerceAtMost(MAX_RECORDING_CEILING_MS)
}
