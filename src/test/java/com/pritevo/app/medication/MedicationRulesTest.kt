package com.pritevo.app.medication

import com.pritevo.app.net.HttpStatus
import java.time.LocalTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class MedicationRulesTest {

    private val morning = LocalTime.of(8, 0)
    private val evening = LocalTime.of(20, 0)
    private val slots = listOf(morning, evening)

    @Test
    fun aDoseIsCoveredByATakeNearItsSlotOrAfterItUntilTheNextSlot() {
        fun covered(slot: LocalTime, scheduled: LocalTime, taken: LocalTime) =
            MedicationSchedule.isCoveredByIntake(slot, slots, listOf(IntakeLog(scheduled, taken)))
        // Tagged with its slot: from an hour and a half before it on.
        assertTrue(covered(evening, evening, LocalTime.of(18, 30)))
        assertFalse(covered(evening, evening, LocalTime.of(18, 29)))
        // The evening dose taken after midnight still counts.
        assertTrue(covered(evening, evening, LocalTime.of(0, 40)))
        // An untagged take at 09:30 covers the morning, not the evening.
        val untagged = LocalTime.of(9, 30)
        assertTrue(covered(morning, untagged, untagged))
        assertFalse(covered(evening, untagged, untagged))
    }

    @Test
    fun aNightDoseTakenJustAfterItsSlotIsCovered() {
        val night = LocalTime.of(0, 30)
        val taken = IntakeLog(night, LocalTime.of(0, 35))
        assertTrue(MedicationSchedule.isCoveredByIntake(night, listOf(night, evening), listOf(taken)))
    }

    @Test
    fun theHelpDialogueHearsWhereTheHostIsStuck() {
        assertEquals(MedicationHelpDialogue.Obstacle.UNCLEAR, MedicationHelpDialogue.classify("Ik ga even naar de keuken"))
        assertEquals(MedicationHelpDialogue.Obstacle.NOT_FOUND, MedicationHelpDialogue.classify("Ik kan het potje niet vinden"))
        assertFalse(MedicationHelpDialogue.solved("Ik heb ze niet gevonden")!!)
    }

    @Test
    fun theReportsRetryWhatPassesAndDropWhatTheServerRefuses() {
        val consentRefused = HttpStatus(403, """{"error":"health_consent_required"}""")
        assertEquals(MedicationTakenSync.Outcome.DONE, MedicationTakenSync.outcomeFor(HttpStatus(200, "{}")))
        assertEquals(MedicationTakenSync.Outcome.RETRY, MedicationTakenSync.outcomeFor(null))
        assertEquals(MedicationTakenSync.Outcome.RETRY, MedicationTakenSync.outcomeFor(HttpStatus(503, "")))
        // The server's consent may lag behind hers: retried a few times, and dropped once she withdrew it.
        assertEquals(MedicationTakenSync.Outcome.RETRY, MedicationTakenSync.outcomeFor(consentRefused, true, 7))
        assertEquals(MedicationTakenSync.Outcome.DROP, MedicationTakenSync.outcomeFor(consentRefused, true, 8))
        assertEquals(MedicationTakenSync.Outcome.DROP, MedicationTakenSync.outcomeFor(consentRefused, false, 0))
        assertEquals(MedicationTakenSync.Outcome.DROP, MedicationTakenSync.outcomeFor(HttpStatus(404, "{}")))
        // A server without the missed-dose endpoint gets the older alert; a JSON 404 is a refusal.
        assertEquals(MedicationMissedAlertSender.Outcome.LEGACY, MedicationMissedAlertSender.outcomeFor(HttpStatus(400, "")))
        assertEquals(MedicationMissedAlertSender.Outcome.DROP,
            MedicationMissedAlertSender.outcomeFor(HttpStatus(404, """{"error":"not_found"}""")))
    }
}
