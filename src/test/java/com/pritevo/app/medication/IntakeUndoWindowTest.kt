/*
 * Exercises IntakeUndoWindow's timing rules with no clock: every time is passed in as now, so
 * deadlines can be checked to the millisecond.
 */
package com.pritevo.app.medication

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class IntakeUndoWindowTest {

    @Test
    fun anIntakeIsDueOnceItsWindowHasPassedUnlessUndone() {
        val window = IntakeUndoWindow<Int>()
        assertTrue(window.start(1, now = 1_000))
        // A second tap keeps the first deadline.
        assertFalse(window.start(1, now = 5_000))
        assertTrue(window.start(2, now = 1_000))
        assertTrue(window.undo(2))

        // Key 1 was started at 1_000 and is due at 11_000, so its window is 10_000 ms and 10_999
        // falls one millisecond short. Key 2 was undone and never shows up.
        assertEquals(emptyList<Int>(), window.due(10_999))
        assertEquals(listOf(1), window.due(11_000))
        // Each intake commits once; an undone one never does.
        assertFalse(window.commit(1))
        assertFalse(window.commit(2))
    }

    @Test
    fun aDoseAlreadyCoveredIsNotRecordedAgain() {
        assertTrue(IntakeUndoWindow.shouldRecordAtCommit(alreadyCovered = false))
        assertFalse(IntakeUndoWindow.shouldRecordAtCommit(alreadyCovered = true))
    }
}
