package com.pritevo.app.health

import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class StepDayTest {

    private val monday = LocalDate.of(2026, 3, 2)

    @Test
    fun aNewDayClosesTheOldOneAndARebootKeepsWhatWasWalked() {
        var s = StepDay.update(StepDayState.EMPTY, 10_000, monday).state
        s = StepDay.update(s, 12_000, monday).state
        assertEquals(2_000, s.steps)

        // A reboot sets the counter back to 0: the 2 000 walked today stay and counting goes on.
        s = StepDay.update(s, 300, monday).state
        assertEquals(2_300, StepDay.update(s, 600, monday).state.steps)
        s = StepDay.update(s, 600, monday).state

        // The first reading of Tuesday closes Monday and counts Tuesday from Monday's last reading.
        val tuesday = StepDay.update(s, 900, monday.plusDays(1))
        assertEquals(FinishedStepDay(monday, 2_300), tuesday.finished)
        assertEquals(300, tuesday.state.steps)

        // An absurd jump is no walking.
        val jump = StepDay.update(tuesday.state, 900 + StepDay.MAX_JUMP + 1, monday.plusDays(1))
        assertEquals(300, jump.state.steps)
        assertNull(jump.finished)
    }
}
