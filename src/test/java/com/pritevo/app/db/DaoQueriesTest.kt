/*
 * Checks the Room queries behind the app's jobs on an in-memory NareaDatabase. JUnit creates a
 * fresh test instance for each test, so every test starts with an empty database, which tearDown
 * closes. Each test inserts rows through the small builders at the bottom, which fix every field
 * except the ones under test. It then asserts the filtering, ordering and state changes the DAOs
 * apply. Memory candidates, medications, commitments, triggers, grocery lists, blocked contacts
 * and activity events are covered in turn.
 */
package com.pritevo.app.db

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.pritevo.app.agenda.NareaDatabase
import com.pritevo.app.grocery.GroceryItem
import com.pritevo.app.grocery.GroceryList
import com.pritevo.app.health.DailySteps
import com.pritevo.app.host.ConsentScope
import com.pritevo.app.medication.Medication
import com.pritevo.app.medication.MedicationLog
import com.pritevo.app.memory.CandidateStatus
import com.pritevo.app.memory.CaptureMethod
import com.pritevo.app.memory.Commitment
import com.pritevo.app.memory.CommitmentKind
import com.pritevo.app.memory.CommitmentState
import com.pritevo.app.memory.ConfirmationLevel
import com.pritevo.app.memory.MemoryCandidate
import com.pritevo.app.memory.MemoryType
import com.pritevo.app.memory.RelationCategory
import com.pritevo.app.memory.Sensitivity
import com.pritevo.app.memory.Stability
import com.pritevo.app.proactive.InteractionOption
import com.pritevo.app.proactive.Priority
import com.pritevo.app.proactive.TriggerCandidate
import com.pritevo.app.proactive.TriggerSourceType
import com.pritevo.app.proactive.TriggerStatus
import com.pritevo.app.shield.BlockedContact
import com.pritevo.app.wellness.ActivityEvent
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.LocalDate
import java.time.LocalTime

/** The DAO queries the app's jobs rest on, run against the generated schema. */
@RunWith(RobolectricTestRunner::class)
class DaoQueriesTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    private val db = Room.inMemoryDatabaseBuilder(ctx, NareaDatabase::class.java).build()

    @After
    fun tearDown() = db.close()

    @Test
    fun openCandidatesArePendingOrAwaitingAndExpireAfterTheirTtl() = runBlocking {
        // The four candidates differ only in status and times. a and b are open, c is accepted and
        // d is expired.
        val dao = db.memoryCandidateDao()
        dao.insert(candidate("a", CandidateStatus.PENDING, createdAt = 1, expiresAt = 100))
        dao.insert(candidate("b", CandidateStatus.AWAITING_CONFIRMATION, createdAt = 2, expiresAt = 1_000))
        dao.insert(candidate("c", CandidateStatus.ACCEPTED, createdAt = 3, expiresAt = 1_000))
        dao.insert(candidate("d", CandidateStatus.EXPIRED, createdAt = 4, expiresAt = 1_000))
        // Only PENDING and AWAITING_CONFIRMATION count as open, and b is listed ahead of a.
        assertEquals(listOf("b", "a"), dao.openCandidates().map { it.id })
        // The duplicate lookup matches type, subject, predicate and object. "dochter c" belongs to
        // the accepted candidate c, so it finds nothing.
        assertEquals("b", dao.findOpenDuplicate(MemoryType.RELATIONSHIP, "host", "family_relation", "dochter b")?.id)
        assertNull(dao.findOpenDuplicate(MemoryType.RELATIONSHIP, "host", "family_relation", "dochter c"))

        // At now = 500, a has expired (expiresAt 100) and b (1 000) has not. Expiring a also
        // clears its sourceText to an empty string.
        dao.expireStale(now = 500)
        assertEquals(listOf("b"), dao.openCandidates().map { it.id })
        val expired = dao.findById("a")!!
        assertEquals(CandidateStatus.EXPIRED, expired.status)
        assertEquals("", expired.sourceText)
        // The relation category hint survives the write and read round trip.
        assertEquals(RelationCategory.FAMILIE, dao.findById("b")!!.relationCategoryHint)
    }

    @Test
    fun activeMedicationsLogsAndAdherence() = runBlocking {
        val dao = db.healthDao()
        val today = LocalDate.of(2030, 3, 4)
        // Insert returns the row id as a Long, and MedicationLog wants an Int.
        val evening = dao.insertMedication(medication("Avond", "20:00")).toInt()
        val morning = dao.insertMedication(medication("Ochtend", "08:00")).toInt()
        dao.insertMedication(medication("Oud", "07:00", active = false))
        // Active medications are sorted by time of day, so 08:00 comes before 20:00. "Oud" at
        // 07:00 is left out because it is inactive.
        assertEquals(listOf("Ochtend", "Avond"), dao.getActiveMedications().map { it.name })

        dao.logMedicationTaken(MedicationLog(medicationId = morning, date = today, scheduledTime = LocalTime.of(8, 0), takenTime = LocalTime.of(8, 5)))
        assertEquals(LocalTime.of(8, 5), dao.getTakenLogs(morning, today).single().takenTime)
        assertEquals(listOf(morning), dao.getTakenMedicationIds(today))
        // Pending means active and without a taken log for that date, which leaves only the
        // evening dose.
        assertEquals(listOf(evening), dao.getPendingMedications(today).map { it.id })
        val adherence = dao.getDailyAdherence(today)!!
        assertEquals(today, adherence.date)
        // Only the two active medications count as scheduled.
        assertEquals(2, adherence.totalScheduled)
        assertEquals(1, adherence.taken)

        dao.deactivateMedication(evening)
        // Deactivating keeps the row, which can still be read by id, but marks it inactive.
        assertFalse(dao.getMedicationById(evening)!!.active)
        assertEquals(listOf("Ochtend"), dao.getActiveMedications().map { it.name })

        dao.insertDailySteps(DailySteps(date = today, steps = 4200, activityMinutes = 35))
        assertEquals(4200, dao.getDailySteps(today)!!.steps)
    }

    @Test
    fun openCommitmentsLeaveOutClosedOnes() = runBlocking {
        val dao = db.commitmentDao()
        dao.insert(Commitment("late", "kapper", 300, CommitmentKind.APPOINTMENT, state = CommitmentState.OPEN, createdAt = 1))
        dao.insert(Commitment("early", "huisarts", 200, CommitmentKind.APPOINTMENT, state = CommitmentState.OPEN, createdAt = 1))
        dao.insert(Commitment("done", "bakker", 100, CommitmentKind.ERRAND, state = CommitmentState.DONE, createdAt = 1))
        // DONE is left out, and the open ones are sorted by the value passed third, so 200 comes
        // before 300.
        assertEquals(listOf("early", "late"), dao.openOnes().map { it.id })
        dao.updateState("early", CommitmentState.CANCELLED, 250)
        assertEquals(listOf("late"), dao.openOnes().map { it.id })
    }

    @Test
    fun pendingTriggersAreTheUnresolvedOnesFromNowOn() = runBlocking {
        val dao = db.triggerCandidateDao()
        dao.upsert(trigger("soon", TriggerStatus.PENDING, scheduledAt = 1_000))
        dao.upsert(trigger("deferred", TriggerStatus.DEFERRED, scheduledAt = 2_000))
        dao.upsert(trigger("past", TriggerStatus.PENDING, scheduledAt = 10))
        dao.upsert(trigger("done", TriggerStatus.DELIVERED, scheduledAt = 3_000))
        // At time 500, "past" (10) is too early and "done" is already delivered. DEFERRED still
        // counts as upcoming.
        assertEquals(setOf("soon", "deferred"), dao.upcomingCandidates(500).map { it.id }.toSet())
        assertEquals(
            setOf("soon", "deferred", "past"),
            dao.pendingBySourceType(TriggerSourceType.MEDICATION).map { it.id }.toSet(),
        )
        val read = dao.get("soon")!!
        // The category and the interaction options list come back through the type converters.
        assertEquals(ConsentScope.MEDICATION, read.category)
        assertEquals(listOf("ja"), read.interactionOptions.map { it.id })

        // Cancels every other pending trigger of source med-1, leaving "soon" as the only pending
        // one.
        dao.cancelPendingSiblings(TriggerSourceType.MEDICATION, "med-1", excludingId = "soon")
        assertEquals(listOf("soon"), dao.pendingBySource(TriggerSourceType.MEDICATION, "med-1").map { it.id })
        // The single DELIVERED row is the one counted here.
        assertEquals(1, dao.deliveredTodayCount(ConsentScope.MEDICATION, 0))
    }

    @Test
    fun groceryBlockedContactAndActivityRowsRoundTrip() = runBlocking {
        val grocery = db.groceryDao()
        val listId = grocery.insertList(GroceryList()).toInt()
        grocery.insertItems(listOf(GroceryItem(listId = listId, name = "melk", addedAt = 1), GroceryItem(listId = listId, name = "brood", addedAt = 2)))
        // Index 1 is "brood", the second item inserted.
        val bread = grocery.getItems(listId)[1]
        grocery.checkItem(bread.id)
        assertEquals(1, grocery.getPendingCount(listId))
        // The active count still includes the checked bread, so both items count even though only
        // one is pending.
        assertEquals(2, grocery.activeItemCountFlow().first())
        grocery.deleteList(listId)
        // Deleting the list also removes its items.
        assertEquals(emptyList<GroceryItem>(), grocery.getItems(listId))

        val blocked = db.blockedContactDao()
        blocked.insert(BlockedContact(senderName = "Onbekend", channel = "SMS"))
        assertTrue(blocked.isBlocked("Onbekend"))
        blocked.deleteBySenderAndChannel("Onbekend", "SMS")
        assertFalse(blocked.isBlocked("Onbekend"))

        val activity = db.activityEventDao()
        activity.insert(ActivityEvent(timestamp = 10, eventType = "screen_on"))
        activity.insert(ActivityEvent(timestamp = 20, eventType = "unlock"))
        // A cutoff of 20 removes the event at 10 and keeps the one at exactly 20.
        activity.deleteOlderThan(20)
        assertEquals(listOf("unlock"), activity.since(0).map { it.eventType })
    }

    /**
     * Each candidate's object is "dochter" plus its id, which the duplicate lookups above match
     * on.
     */
    private fun candidate(id: String, status: CandidateStatus, createdAt: Long, expiresAt: Long) = MemoryCandidate(
        id = id, conversationRef = "conv", type = MemoryType.RELATIONSHIP, proposedSubject = "host",
        proposedPredicate = "family_relation", proposedObject = "dochter $id", sourceText = "mijn dochter $id",
        captureMethod = CaptureMethod.EXPLICIT_STATEMENT, confidence = 0.9, sensitivity = Sensitivity.NORMAL,
        stability = Stability.LIKELY_STABLE, futureUtility = 0.5, confirmationLevel = ConfirmationLevel.C1,
        status = status, createdAt = createdAt, expiresAt = expiresAt, relationCategoryHint = RelationCategory.FAMILIE,
    )

    private fun medication(name: String, time: String, active: Boolean = true) = Medication(
        name = name, dosage = "1 tablet", timeOfDay = time, frequency = "daily", instructions = "",
        color = "white", iconName = "pill", startDate = LocalDate.of(2030, 1, 1), endDate = null, active = active,
    )

    /**
     * All triggers share category MEDICATION and source med-1, so only status and scheduledAt tell
     * them apart.
     */
    private fun trigger(id: String, status: TriggerStatus, scheduledAt: Long) = TriggerCandidate(
        id = id, category = ConsentScope.MEDICATION, sourceType = TriggerSourceType.MEDICATION,
        sourceReferenceId = "med-1", title = "Medicijn", spokenMessage = "Tijd voor je medicijn",
        visualMessage = "Medicijn", scheduledAt = scheduledAt, priority = Priority.P1, requiresExactTiming = true,
        interactionOptions = listOf(InteractionOption("ja", "Ja", "medication.taken")), status = status, createdAt = 0,
    )
}
