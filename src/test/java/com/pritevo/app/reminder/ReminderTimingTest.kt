/*
 * Unit tests of ReminderTiming.decide, which maps a title and two flags to a Timing of lead
 * minutes and an alarm flag.
 */
package com.pritevo.app.reminder

import org.junit.Assert.assertEquals
import org.junit.Test

class ReminderTimingTest {

    @Test
    fun leadTimeComesFromTheTitlesKeywords() {
        // Title keywords pick the lead time, 30 or 15 minutes, while an alarm word gives zero lead
        // with the alarm flag set.
        assertEquals(Timing(30, false), ReminderTiming.decide("Huisarts controle", false, false))
        assertEquals(Timing(15, false), ReminderTiming.decide("Naar de supermarkt", false, false))
        assertEquals(Timing(15, false), ReminderTiming.decide("Koffie met Els", false, false))
        assertEquals(Timing(0, true), ReminderTiming.decide("Wekker", false, false))
        // An alarm word wins over a doctor word.
        assertEquals(Timing(0, true), ReminderTiming.decide("Wekker huisarts", false, false))
    }

    @Test
    fun aForcedAlarmOrAStatedTimeFiresOnTheMoment() {
        // A true second argument gives an alarm on the moment, and a true third argument gives
        // zero lead without an alarm, whatever the title says.
        assertEquals(Timing(0, true), ReminderTiming.decide("Huisarts", true, false))
        assertEquals(Timing(0, false), ReminderTiming.decide("Huisarts", false, true))
    }
}
