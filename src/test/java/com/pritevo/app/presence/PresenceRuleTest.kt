package com.pritevo.app.presence

import java.time.LocalTime
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PresenceRuleTest {

    private val minute = 60_000L
    private val lost = 1_000_000_000L

    @Test
    fun goingOutNeedsTimeOffTheNetworkAndMovementMakesItShorter() {
        // Off the network for 20 minutes: with movement at the loss she is out, without it not yet.
        assertTrue(PresenceRule.isAway(lost, listOf(lost + 2 * minute), lost + 20 * minute))
        assertFalse(PresenceRule.isAway(lost, emptyList(), lost + 20 * minute))
        assertTrue(PresenceRule.isAway(lost, emptyList(), lost + 30 * minute, lossAt = LocalTime.of(14, 0)))
        // Never within the first quarter of an hour, and never for a loss in the night without movement.
        assertFalse(PresenceRule.isAway(lost, listOf(lost), lost + 14 * minute))
        assertFalse(PresenceRule.isAway(lost, emptyList(), lost + 300 * minute, lossAt = LocalTime.of(23, 30)))
        // Movement long before the loss does not count; an unknown network insists on movement.
        assertFalse(PresenceRule.isAway(lost, listOf(lost - 16 * minute), lost + 20 * minute))
        assertFalse(PresenceRule.isAway(lost, emptyList(), lost + 60 * minute, requireMovement = true))
    }
}
