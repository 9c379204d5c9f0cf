/*
 * Plain JVM tests of TimeSlot, which maps a clock time or a medication-time string to a slot of
 * the day, and of SentenceStreamSplitter, which buffers streamed text and releases only complete
 * sentences.
 */
package com.pritevo.app.ui

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import java.time.LocalTime

/** The rules the parent's screens rest on that need no Android: the day's slot and the sentence splitter. */
class ParentRulesTest {

    @Test
    fun theSlotChangesAtFiveTwelveAndSeventeenAndTheNightHasNone() {
        // Pairs the last minute before each boundary with the first minute after it, so an
        // off-by-one in any boundary breaks the list.
        val slots = listOf("00:00", "04:59", "05:00", "11:59", "12:00", "16:59", "17:00", "23:59")
            .map { TimeSlot.current(LocalTime.parse(it)) }
        assertEquals(
            listOf(null, null, TimeSlot.MORNING, TimeSlot.MORNING, TimeSlot.NOON, TimeSlot.NOON, TimeSlot.EVENING, TimeSlot.EVENING),
            slots,
        )
    }

    @Test
    fun aMedicationTimeIsAPresetNameOrAClockTime() {
        // The preset name is trimmed before matching. A night clock time gives null, as current
        // does, and unknown text gives null too.
        assertEquals(TimeSlot.NOON, TimeSlot.forTimeOfDay(" noon "))
        assertEquals(TimeSlot.EVENING, TimeSlot.forTimeOfDay("18:30"))
        assertNull(TimeSlot.forTimeOfDay("03:00"))
        assertNull(TimeSlot.forTimeOfDay("after lunch"))
    }

    @Test
    fun aSentenceIsGivenOnlyOnceWhiteSpaceFollowsItsMark() {
        val splitter = SentenceStreamSplitter()
        // "How" has no mark yet, so it stays buffered.
        assertEquals(listOf("Hello there."), splitter.feed("Hello there. How"))
        // The mark ends the chunk: the sentence may go on in the next one.
        assertEquals(emptyList<String>(), splitter.feed(" are you?"))
        // The "?" closed the previous chunk, so that sentence is only released once the next chunk
        // starts with whitespace.
        assertEquals(listOf("How are you?"), splitter.feed(" I am"))
        assertEquals("I am", splitter.flush())
        // After a flush the buffer is empty, and a second flush returns null.
        assertNull(splitter.flush())
        assertEquals(listOf("Done."), splitter.feed("Done. "))
        assertNull(splitter.flush())
    }

    @Test
    fun decimalsAndRunsOfMarksStayInTheirSentence() {
        val splitter = SentenceStreamSplitter()
        // "3.5" stays whole because no whitespace follows its dot. "..." and "?!" count as single
        // runs, and the newline counts as whitespace after "…".
        assertEquals(
            listOf("It is 3.5 degrees...", "Really?!", "Wait…"),
            splitter.feed("It is 3.5 degrees... Really?! Wait…\nFine"),
        )
        assertEquals("Fine", splitter.flush())
    }
}
