/*
 * Robolectric tests of reminder scheduling against the app database and a paired-household mock
 * backend, both reset before and after each test. Scheduled alarms are read from Robolectric's
 * shadow AlarmManager, and trigger candidates are read through the database's DAO. The first test
 * checks that a forced wake alarm becomes a MORNING_WAKE candidate and expires another wake set
 * for that morning. The second checks that two alarms at the same moment keep separate
 * GENERIC_ALARM candidates. The third checks that a boot broadcast arms the agenda reminder, a
 * stored alarm candidate and the wake poll again.
 */
package com.pritevo.app.reminder

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.pritevo.app.agenda.AgendaItem
import com.pritevo.app.agenda.CommitmentBackedAgendaRepository
import com.pritevo.app.agenda.NareaDatabase
import com.pritevo.app.forgetNareaDatabase
import com.pritevo.app.startForPairedHousehold
import com.pritevo.app.stopBackend
import com.pritevo.app.proactive.GenericAlarmTriggerSource
import com.pritevo.app.proactive.MorningWakeTriggerSource
import com.pritevo.app.proactive.TriggerSourceType
import com.pritevo.app.proactive.TriggerStatus
import com.pritevo.app.role.Role
import com.pritevo.app.role.RolePreferences
import com.pritevo.app.wellness.WakePollReceiver
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Reminders from the agenda: a wake alarm she sets, and all of it armed again after a reboot. */
@RunWith(RobolectricTestRunner::class)
class ReminderJobsTest {

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val server = MockWebServer()

    @Before
    fun setUp() {
        // Cleared before as well as after, so a database left by an earlier test cannot add
        // candidates to this one.
        forgetNareaDatabase()
        server.startForPairedHousehold(context)
        RolePreferences.set(context, Role.PARENT)
    }

    @After
    fun tearDown() {
        forgetNareaDatabase()
        server.stopBackend()
    }

    /**
     * Getters, evaluated at each use, so checks made after the boot broadcast see the alarms armed
     * since.
     */
    private val db get() = NareaDatabase.get(context)
    private val alarms get() = shadowOf(context.getSystemService(AlarmManager::class.java)).scheduledAlarms

    @Test
    fun aWakeAlarmSheSetsRingsOnTheMomentAndReplacesTheOtherWakeThatMorning() {
        val tomorrow = LocalDate.now().plusDays(1)
        // Turns an hour and minute tomorrow into epoch millis in the default zone, e.g. at(7, 0)
        // is 07:00 tomorrow; using tomorrow keeps both times in the future.
        fun at(hour: Int, minute: Int) = tomorrow.atTime(hour, minute).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        // A competing wake candidate at 06:30 the same morning, stored before scheduling so the
        // scheduler finds it.
        val rival = MorningWakeTriggerSource.candidateFor(hostName = "Oma", scheduledAt = at(6, 30))
        runBlocking { db.triggerCandidateDao().upsert(rival) }

        // With forceAlarm, ReminderTiming.decide returns Timing(0, true), so the item fires on the
        // moment as an alarm.
        ReminderScheduler(context).schedule(AgendaItem("w1", "Wekker", at(7, 0)), forceAlarm = true)

        // The candidate is stored under the agenda item's own id.
        val wake = runBlocking { db.triggerCandidateDao().get("w1") }!!
        assertEquals(TriggerSourceType.MORNING_WAKE, wake.sourceType)
        assertEquals(at(7, 0), wake.scheduledAt)
        assertTrue(alarms.any { it.triggerAtTime == at(7, 0) })
        // The 06:30 wake can still be read by id, so it is marked EXPIRED rather than deleted.
        assertEquals(TriggerStatus.EXPIRED, runBlocking { db.triggerCandidateDao().get(rival.id) }!!.status)
    }

    @Test
    fun twoAlarmsAtTheSameMomentEachKeepTheirOwnReminder() {
        val at = LocalDate.now().plusDays(1).atTime(15, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        ReminderScheduler(context).schedule(AgendaItem("a1", "Pillen", at), forceAlarm = true)
        ReminderScheduler(context).schedule(AgendaItem("a2", "Oven uit", at), forceAlarm = true)

        val dao = db.triggerCandidateDao()
        // Each query names a source type and an item id, so one pending candidate per id shows
        // that neither schedule overwrote the other at the same time.
        assertEquals(1, runBlocking { dao.pendingBySource(TriggerSourceType.GENERIC_ALARM, "a1") }.size)
        assertEquals(1, runBlocking { dao.pendingBySource(TriggerSourceType.GENERIC_ALARM, "a2") }.size)
    }

    @Test
    fun aRebootArmsTheAgendaTheStoredChecksAndTheWakePollAgain() {
        // Three hours ahead: 3 × 3,600,000 ms.
        val reminderAt = System.currentTimeMillis() + 3 * 3_600_000L
        runBlocking {
            CommitmentBackedAgendaRepository(db.commitmentDao()).captureAt("Wekker pillen", reminderAt, null, null)
        }
        val alarmAt = System.currentTimeMillis() + 5 * 3_600_000L
        val stored = GenericAlarmTriggerSource.candidateFor(title = "Pillen", scheduledAt = alarmAt, sourceReferenceId = "al1")
        runBlocking { db.triggerCandidateDao().upsert(stored) }
        // Nothing is armed before the broadcast, so any alarm found afterwards comes from the boot
        // path.
        assertTrue(alarms.isEmpty())

        context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))

        fun wakePollArmed() = alarms.any {
            // A wake-poll alarm is recognised by its PendingIntent targeting WakePollReceiver.
            shadowOf(it.operation).savedIntent.component?.className == WakePollReceiver::class.java.name
        }
        // Arming can finish later than the broadcast, so the loop idles the main looper every 50
        // ms until the wake poll and the 3-hour reminder both appear or 20 seconds pass; the
        // asserts after it then show which one is missing.
        val deadline = System.currentTimeMillis() + 20_000
        while (!(wakePollArmed() && alarms.any { it.triggerAtTime == reminderAt }) &&
            System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        assertTrue(wakePollArmed())
        assertTrue(alarms.any { it.triggerAtTime == reminderAt })
        assertTrue(alarms.any { it.triggerAtTime == alarmAt })
    }
}
