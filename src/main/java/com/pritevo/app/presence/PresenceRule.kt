package com.pritevo.app.presence

import java.time.LocalTime
import kotlin.math.abs

/**
 * The arithmetic of presence. Nothing here touches the radio or the clock; callers pass in times.
 *
 * Going from away to back is cheap, and going from back to away is expensive: a short absence is
 * not enough, and without movement near the loss it takes longer still.
 */
object PresenceRule {

    /**
     * How long she can be off the network before she is assumed to have gone out, when nothing has
     * moved about her near the loss.
     */
    const val AWAY_WITHOUT_MOVEMENT_MILLIS = 30L * 60 * 1000

    /**
     * How long she has to be off the network before she can be counted as away at all.
     */
    const val AWAY_DWELL_MILLIS = 15L * 60 * 1000

    /**
     * How close, either side of the loss, movement has to have been for it to count.
     */
    const val MOVEMENT_WINDOW_MILLIS = 15L * 60 * 1000

    /**
     * During these hours an unexplained loss of signal without movement is not taken as her going
     * out. Inclusive: she is asleep at the stroke of eleven.
     */
    const val SLEEPING_FROM_HOUR = 23

    /** Exclusive: from this hour on she is no longer taken to be asleep. */
    const val SLEEPING_UNTIL_HOUR = 7

    /**
     * The range wraps past midnight, so it needs OR, not AND: 23:30 and 06:59 count as sleeping,
     * 07:00 does not.
     */
    fun isSleepingHour(time: LocalTime): Boolean =
        time.hour >= SLEEPING_FROM_HOUR || time.hour < SLEEPING_UNTIL_HOUR

    /**
     * Was there movement within [MOVEMENT_WINDOW_MILLIS] either side of the time she went off the
     * network?
     */
    fun movedAroundLoss(
        movementTimes: List<Long>,
        offHomeSince: Long
    ): Boolean {
        // abs lets movement before or after count, up to exactly 15 minutes inclusive.
        return movementTimes.any { abs(it - offHomeSince) <= MOVEMENT_WINDOW_MILLIS }
    }

    /**
     * @param requireMovement insist that there was movement around the loss before conceding.
     */
    fun isAway(
        offHomeSince: Long?,
        movementTimes: List<Long>,
        now: Long,
        lossAt: LocalTime? = null,
        requireMovement: Boolean = false
    ): Boolean {
        // Null means still on the network.
        val since = offHomeSince ?: return false
        if (now - since < AWAY_DWELL_MILLIS) return false
        // Movement ends the wait at the 15-minute dwell instead of 30.
        if (movedAroundLoss(movementTimes, since)) return true
        if (requireMovement) return false
        // Only reached without movement, so a night-time loss is never taken as going out, however
        // long it lasts.
        lossAt?.let { if (isSleepingHour(it)) return false }
        return now - since >= AWAY_WITHOUT_MOVEMENT_MILLIS
    }
}
