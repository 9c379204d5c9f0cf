/*
 * Follows a medication end to end under Robolectric. A mock backend serves the list, which is
 * synced into the shared database, and the daily dose gets a pending trigger and an AlarmManager
 * alarm. A recorded intake closes the open proactive interaction and queues a unique WorkManager
 * job that posts it. A missed dose posts an alert, and falls back to the wellness alert when the
 * server lacks the endpoint. WorkManager uses a synchronous executor, and runWork lifts a job's
 * constraints and then polls until the job finishes. Each test starts with a forgotten database
 * and a cleared undo-coordinator singleton.
 */
package com.pritevo.app.medication

import android.app.AlarmManager
import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.pritevo.app.agenda.NareaDatabase
import com.pritevo.app.data.HealthConsent
import com.pritevo.app.data.HealthConsentPolicy
import com.pritevo.app.forgetNareaDatabase
import com.pritevo.app.startForPairedHousehold
import com.pritevo.app.stopBackend
import com.pritevo.app.proactive.InteractionState
import com.pritevo.app.proactive.ProactiveInteraction
import com.pritevo.app.proactive.TriggerSourceType
import com.pritevo.app.proactive.TriggerStatus
import com.pritevo.app.role.Role
import com.pritevo.app.role.RolePreferences
import com.pritevo.app.useZoneWhereItIs
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A dose from the family's list to the parent's reminder, her "taken" (or its undo) and the family's view. */
@RunWith(RobolectricTestRunner::class)
class MedicationJobsTest {

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val server = MockWebServer()
    private lateinit var zone: TimeZone
    /** What the server answers to POST /medication-missed. */
    @Volatile private var missedAnswer = MockResponse().setBody("{}")

    /**
     * Matches the "20:00" timeOfDay in the served medication, and is used to build DoseKeys and
     * the expected instants.
     */
    private val evening = LocalTime.of(20, 0)

    @Before
    fun setUp() {
        // 08:xx local time: the 20:00 dose lies ahead today.
        zone = useZoneWhereItIs(8)
        forgetNareaDatabase()
        // Sets the static "instance" field of IntakeUndoCoordinator to null by reflection, so
        // IntakeUndoCoordinator.get builds a new coordinator for this test.
        IntakeUndoCoordinator::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // 86_400_000 ms is one day, so the served startDate lies in the past.
        val startDate = System.currentTimeMillis() - 86_400_000L
        // Only the medication list and the missed-dose endpoint get replies chosen here.
        server.startForPairedHousehold(context) { request ->
            when {
                request.path!!.endsWith("/medications") -> MockResponse().setBody(
                    """{"medications":[{"id":7,"householdId":"hh1","name":"Metformine","dosage":"500 mg",""" +
                        """"timeOfDay":"20:00","frequency":"daily","instructions":"","color":"#ffffff",""" +
                        """"startDate":$startDate}]}"""
                )
                // missedAnswer is read when each request arrives, so a test can change the reply
                // halfway through, as the missed-dose test does.
                request.path!!.endsWith("/medication-missed") -> missedAnswer
                else -> null
            }
        }
        RolePreferences.set(context, Role.PARENT)
        HealthConsent.answer(context, HealthConsentPolicy.Answer.YES)
        // The test WorkManager replaces the real one, and SynchronousExecutor runs its internal
        // work on the calling thread.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            context, Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
        )
    }

    @After
    fun tearDown() {
        // Drops the test WorkManager so that the next test's setUp installs a fresh one.
        WorkManagerImpl.setDelegate(null)
        forgetNareaDatabase()
        server.stopBackend()
        // Restores the zone that useZoneWhereItIs returned in setUp.
        TimeZone.setDefault(zone)
    }

    /**
     * A getter rather than a stored field, so each access goes through NareaDatabase.get after
     * setUp has forgotten any earlier instance.
     */
    private val db get() = NareaDatabase.get(context)

    /**
     * Drains every request received so far: takeRequest returns null after 50 ms of quiet, and
     * that ends the sequence. Tests call it to throw away earlier traffic before the step they
     * check.
     */
    private fun requests(): List<RecordedRequest> =
        generateSequence { server.takeRequest(50, TimeUnit.MILLISECONDS) }.toList()

    /** Runs the unique work [name] as if the network were there. */
    private fun runWork(name: String): WorkInfo {
        val work = WorkManager.getInstance(context)
        // single() expects exactly one job enqueued under this unique name.
        val info = work.getWorkInfosForUniqueWork(name).get().single()
        // The test driver holds a job until its constraints are met, and this releases it.
        WorkManagerTestInitHelper.getTestDriver(context)!!.setAllConstraintsMet(info.id)
        // A CoroutineWorker finishes on its own dispatcher: wait for it.
        val deadline = System.currentTimeMillis() + 20_000
        // Polls for up to 20 s, idling the main looper on each 20 ms round so that work posted to
        // it runs. If time runs out, the unfinished info is returned and the caller's state check
        // fails.
        while (!work.getWorkInfoById(info.id).get()!!.state.isFinished && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        return work.getWorkInfoById(info.id).get()!!
    }

    private fun syncMedications() = runBlocking { syncAndScheduleMedications(context) }

    @Test
    fun medicationsSyncedFromTheServerAreStoredAndTheirDoseReminderScheduled() {
        syncMedications()

        val stored = runBlocking { db.healthDao().getActiveMedications() }.single()
        assertEquals("Metformine", stored.name)
        val reminder = runBlocking {
            db.triggerCandidateDao().findAllBySourceReference(TriggerSourceType.MEDICATION, "7")
        }.single()
        // Today at 20:00 in the default zone. Because setUp placed local time at 08:xx, this
        // instant is later today, not tomorrow.
        val doseAt = LocalDate.now().atTime(evening).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        assertEquals(doseAt, reminder.scheduledAt)
        assertEquals(TriggerStatus.PENDING, reminder.status)
        // ShadowAlarmManager lists the alarms set in this test, and one of them must fire exactly
        // at the dose instant.
        val alarms = shadowOf(context.getSystemService(AlarmManager::class.java)).scheduledAlarms
        assertTrue(alarms.any { it.triggerAtTime == doseAt })
    }

    @Test
    fun aDoseTakenIsLoggedClosesItsReminderAndReachesTheFamily() {
        syncMedications()
        val reminder = runBlocking {
            db.triggerCandidateDao().findAllBySourceReference(TriggerSourceType.MEDICATION, "7")
        }.single()
        runBlocking {
            // An interaction awaiting a response, linked to the reminder's id, gives the recorded
            // intake something to close.
            db.proactiveInteractionDao().upsert(
                ProactiveInteraction("i1", reminder.id, InteractionState.AWAITING_RESPONSE, createdAt = 0L),
            )
        }
        requests()

        val result = runBlocking {
            // Taken at 19:50, ten minutes before the slot. The log is still stored under the 20:00
            // slot, not under the time it was taken.
            MedicationTakenRecorder.recordDose(context, 7, takenAt = LocalTime.of(19, 50), slot = evening)
        }

        assertTrue(result is IntakeResult.Recorded)
        val log = runBlocking { db.healthDao().getTakenLogs(7, LocalDate.now()) }.single()
        assertEquals(evening, log.scheduledTime)
        val interaction = runBlocking { db.proactiveInteractionDao().get("i1") }!!
        assertEquals(MedicationIntakeClosure.TAKEN_ACTION, interaction.resolvedAction)

        val dose = DoseKey(7, LocalDate.now(), evening)
        // recordDose queued the upload under MedicationTakenSync.uniqueName(dose), and runWork
        // runs it here.
        assertEquals(WorkInfo.State.SUCCEEDED, runWork(MedicationTakenSync.uniqueName(dose)).state)
        val post = requests().single { it.path!!.endsWith("/medication-taken") }
        assertEquals("/api/households/hh1/medication-taken", post.path)
        val body = Json.parseToJsonElement(post.body.readUtf8()).jsonObject
        // The post names the dose by its slot time and day, not by when it was taken.
        assertEquals("20:00", body["slotTime"]!!.jsonPrimitive.content)
        assertEquals(LocalDate.now().toString(), body["slotDay"]!!.jsonPrimitive.content)

        // A second "taken" for the same dose writes nothing and sends nothing.
        val again = runBlocking {
            MedicationTakenRecorder.recordDose(context, 7, takenAt = LocalTime.of(19, 55), slot = evening)
        }
        assertTrue(again is IntakeResult.AlreadyRecorded)
        assertEquals(1, runBlocking { db.healthDao().getTakenLogs(7, LocalDate.now()) }.size)
    }

    @Test
    fun anIntakeUndoneWithinItsWindowIsNeverRecorded() {
        syncMedications()
        val undo = IntakeUndoCoordinator.get(context)
        val dose = DoseKey(7, LocalDate.now(), evening)

        // A 300 ms window undone within it. The 600 ms sleep, twice the window, shows that nothing
        // is recorded late.
        assertTrue(undo.start(dose, delayMs = 300))
        assertTrue(undo.undo(dose))
        Thread.sleep(600)
        assertEquals(emptyList<MedicationLog>(), runBlocking { db.healthDao().getTakenLogs(7, LocalDate.now()) })
        assertEquals(emptySet<DoseKey>(), undo.pending.value)

        // Not undone, it is recorded once the window is over.
        assertTrue(undo.start(dose, delayMs = 50))
        val deadline = System.currentTimeMillis() + 5_000
        while (runBlocking { db.healthDao().getTakenLogs(7, LocalDate.now()) }.isEmpty() &&
            System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertEquals(evening, runBlocking { db.healthDao().getTakenLogs(7, LocalDate.now()) }.single().scheduledTime)
    }

    @Test
    fun aMissedDoseAlertsTheFamilyAndAnOldServerGetsTheWellnessAlert() {
        syncMedications()
        requests()
        val dose = DoseKey(7, LocalDate.now(), evening)

        MedicationMissedAlertSender.send(context, dose)
        assertEquals(WorkInfo.State.SUCCEEDED, runWork(MedicationMissedAlertSender.uniqueName(dose)).state)
        // Only one request is expected, because the sync traffic was drained just before.
        val missed = requests().single()
        assertEquals("/api/households/hh1/medication-missed", missed.path)
        val body = Json.parseToJsonElement(missed.body.readUtf8()).jsonObject
        assertEquals(7, body["medicationId"]!!.jsonPrimitive.content.toInt())

        // A server without the endpoint (404, no JSON) is told through the older wellness alert.
        missedAnswer = MockResponse().setResponseCode(404).setBody("Not Found")
        // Yesterday's dose has its own DoseKey, and so its own unique work name, separate from the
        // job that already finished.
        val other = DoseKey(7, LocalDate.now().minusDays(1), evening)
        MedicationMissedAlertSender.send(context, other)
        assertEquals(WorkInfo.State.SUCCEEDED, runWork(MedicationMissedAlertSender.uniqueName(other)).state)
        // On this 404 the worker posts the missed-dose request first and then the wellness alert.
        assertEquals(
            listOf("/api/households/hh1/medication-missed", "/api/households/hh1/wellness-alert"),
            requests().map { it.path },
        )
    }
}
