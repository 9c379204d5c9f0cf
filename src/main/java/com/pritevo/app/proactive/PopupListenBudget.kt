package com.pritevo.app.proactive

import kotlinx.coroutines.withTimeoutOrNull

/**
 * The listening budget one popup run spends, shared across its listens.
 *
 * Pure arithmetic around an injectable clock, so the budget can be tested
 * without a microphone.
 */
class PopupListenBudget(
    private val maxMs: Long = MAX_LISTEN_MS,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    private var usedMs = 0L

    val spent: Boolean get() = usedMs >= maxMs
    fun remainingMs(): Long = (maxMs - usedMs).coerceAtLeast(0L)

    /**
     * Run one listen within what is left of the budget. A listen that outlasts
     * the remaining budget reports [HeardResult.Silence].
     */
    suspend fun listen(listen: suspend () -> HeardResult): HeardResult {
        // Once the budget is spent, no further listen is started.
        if (spent) return HeardResult.Silence
        val started = clock()
        var timedOut = false
        return try {
            // A timeout yields null and is reported as Silence. Because listen returns a non-null
            // HeardResult, only a timeout produces null.
            withTimeoutOrNull(remainingMs()) { listen() }
                ?: HeardResult.Silence.also { timedOut = true }
        } finally {
            // This runs in finally, so the time spent is charged even when the listen throws or is
            // cancelled. A clock stepping backwards adds nothing.
            usedMs += (clock() - started).coerceAtLeast(0L)
            // A listen cut off by the timeout uses up the whole budget.
            if (timedOut) usedMs = usedMs.coerceAtLeast(maxMs)
        }
    }

    companion object {
        /** 2 minutes of listening per popup run. */
        const val MAX_LISTEN_MS = 2 * 60_000L

        /**
         * Whether the listen budget applies: not in alarm mode, not during a
         * crisis, and not inside an SOS cancel window.
         */
        fun applies(
            alarmMode: Boolean,
            crisisActive: Boolean,
            sosCancelWindow: Boolean,
        ): Boolean = !alarmMode && !crisisActive && !sosCancelWindow
    }
}
