package com.pritevo.app.presence

/**
 * What survives between one scan and the next.
 */
data class PresenceSnapshot(
    val offHomeSince: Long = 0L,
    val wasAway: Boolean = false,
    /**
     * When she last came home after being away.
     */
    val lastHomecomingAt: Long = 0L,
    /**
     * When her current or most recent absence began, away now or not.
     */
    val lastAwayStartedAt: Long = 0L
)
