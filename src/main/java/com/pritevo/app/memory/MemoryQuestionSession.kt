package com.pritevo.app.memory

import java.time.LocalDate
import java.time.ZoneId

/**
 * the shell's one policy for how often it asks its host anything.
 *
 * at most one question a day, shared by its callers such as
 * [MemoryQuestionPicker]. a long enough absence opens the day's share
 * again.
 */
object MemoryQuestionSession {

    /**
     * how long away counts as a return.
     */
    const val AWAY_MILLIS = 30 * 60 * 1000L

    /**
     * volatile so unlocked reads in hasAsked see the latest claim. claim is synchronized so its
     * check and set happen as one step.
     */
    @Volatile
    private var claimedOn: LocalDate? = null
    /**
     * days turn over at midnight in this fixed zone, whatever the device's zone.
     */
    private val zone: ZoneId = ZoneId.of("Europe/Amsterdam")
    private var today: () -> LocalDate = { LocalDate.now(zone) }

    fun hasAsked(): Boolean = claimedOn == today()

    /** record that a question has gone out today. */
    fun markAsked() {
        claimedOn = today()
    }

    /** claim the day for a new question: true only once a day. */
    @Synchronized
    internal fun claim(): Boolean {
        if (hasAsked()) return false
        claimedOn = today()
        return true
    }

    /**
     * a return opens the day's share again: the mark is *removed*,
     * not replaced.
     */
    fun afterAbsence(elapsedMillis: Long) {
        // exactly AWAY_MILLIS (1,800,000 ms) already counts as a return.
        if (elapsedMillis >= AWAY_MILLIS) claimedOn = null
    }

    internal fun resetForTest(clock: () -> LocalDate = { LocalDate.now(zone) }) {
        claimedOn = null
        today = clock
    }
}
