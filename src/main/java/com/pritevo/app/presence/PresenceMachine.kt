package com.pritevo.app.presence

object PresenceMachine {

    /**
     * An offHomeSince of 0 means no off-home span is running.
     */
    fun next(
        previous: PresenceSnapshot,
        /** null when the network state is unknown. */
        onHomeNetwork: Boolean?,
        movementTimes: List<Long>,
        now: Long,
    ): PresenceSnapshot = when {
        // No fact to read while in the unknown: hold what was.
        onHomeNetwork == null && previous.wasAway -> previous
        // Returning from away moves the off-home start into lastAwayStartedAt, giving the range a
        // homecoming check covers.
        onHomeNetwork == true -> when {
            // Already home: not a return, so the last homecoming stays.
            !previous.wasAway -> previous.copy(
                offHomeSince = 0,
                wasAway = false,
            )
            else -> previous.copy(
                offHomeSince = 0,
                wasAway = false,
                lastHomecomingAt = now,
                lastAwayStartedAt = previous.offHomeSince,
            )
        }
        else -> { // off home, or unknown while not away
            // The off-home time starts now unless it was already running.
            val since = if (previous.offHomeSince == 0L) now else previous.offHomeSince
            // The local time of the loss depends on the device's current time zone.
            val lossAt = java.time.Instant.ofEpochMilli(since)
                .atZone(java.time.ZoneId.systemDefault())
                .toLocalTime()
            // Once away, the snapshot stays away until the home network is seen. The rule is not
            // run again.
            val away = previous.wasAway ||
                PresenceRule.isAway(
                    offHomeSince = since,
                    movementTimes = movementTimes,
                    now = now,
                    lossAt = lossAt,
                    requireMovement = onHomeNetwork == null,
                )
            previous.copy(offHomeSince = since, wasAway = away)
        }
    }
}
