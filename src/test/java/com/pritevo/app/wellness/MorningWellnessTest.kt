/*
 * Tests the morning wellness flow. An alarm-driven wake poll finds the screen interactive, records
 * the wake minute, plans a pending check, notes that it asked today and re-arms for the next day.
 * A check is still planned when consent comes after a first sighting. The household's consent can
 * be pulled from the server, the morning answer is posted once per day, and the habit baseline
 * uses observed wake times over raw screen events. Setup makes the local clock read 08:xx, resets
 * a static flag, clears the database and starts a mock paired household. Teardown reverses these
 * and sets back the zone the helper returned.
 */
package com.pritevo.app.wellness

import android.app.AlarmManager
import android.content.Context
import android.os.Looper
import android.os.PowerManager
import androidx.test.core.app.ApplicationProvider
import com.pritevo.app.agenda.NareaDatabase
import com.pritevo.app.companion.CompanionReply
import com.pritevo.app.data.HealthConsent
import com.pritevo.app.data.HealthConsentPolicy
import com.pritevo.app.forgetNareaDatabase
import com.pritevo.app.startForPairedHousehold
import com.pritevo.app.stopBackend
import com.pritevo.app.proactive.NareaWokeScreen
import com.pritevo.app.proactive.TriggerSourceType
import com.pritevo.app.proactive.TriggerStatus
import com.pritevo.app.role.Role
import com.pritevo.app.role.RolePreferences
import com.pritevo.app.useZoneWhereItIs
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The morning: the wake poll sees her up, the check is planned, her answer reaches the family once; the wake time learned. */
@RunWith(RobolectricTestRunner::class)
class MorningWellnessTest {

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val server = MockWebServer()
    private lateinit var zone: TimeZone

    @Before
    fun setUp() {
        // 08:xx local time, inside the morning window.
        zone = useZoneWhereItIs(8)
        // The parent's app of an earlier class may have seen her up this morning already: that
        // flag lives in MorningWellnessManager's companion, for the whole process.
        (MorningWellnessManager::class.java.getDeclaredField("activityDetectedFlag")
            .apply { isAccessible = true }.get(null) as AtomicBoolean).set(false)
        forgetNareaDatabase()
        server.startForPairedHousehold(context)
        RolePreferences.set(context, Role.PARENT)
        HealthConsent.answer(context, HealthConsentPolicy.Answer.YES)
    }

    @After
    fun tearDown() {
        forgetNareaDatabase()
        server.stopBackend()
        TimeZone.setDefault(zone)
    }

    private val alarmManager get() = context.getSystemService(AlarmManager::class.java)

    /**
     * Keeps only the scheduled alarms whose PendingIntent targets WakePollReceiver.
     */
    private fun wakePolls() = shadowOf(alarmManager).scheduledAlarms.filter {
        shadowOf(it.operation).savedIntent.component?.className == WakePollReceiver::class.java.name
    }

    @Test
    fun theWakePollSeesHerUpAndPlansTheMorningCheck() {
        // Non-interactive when armed, so arming alone cannot count as seeing her up.
        shadowOf(context.getSystemService(PowerManager::class.java)).setIsInteractive(false)
        WakePoll.arm(context)
        // single also asserts that exactly one poll is armed.
        val firstPoll = wakePolls().single()

        // The next poll finds the phone on and unlocked.
        shadowOf(context.getSystemService(PowerManager::class.java)).setIsInteractive(true)
        // Sending the alarm's PendingIntent delivers the broadcast, and idling the looper runs the
        // receiver.
        firstPoll.operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()

        val checkId = MorningWellnessManager.checkIdFor(LocalDate.now())
        val dao = NareaDatabase.get(context).triggerCandidateDao()
        val deadline = System.currentTimeMillis() + 10_000
        // The check is written asynchronously, so the database is polled every 20 ms for up to 10
        // s.
        while (runBlocking { dao.get(checkId) } == null && System.currentTimeMillis() < deadline) Thread.sleep(20)
        val check = runBlocking { dao.get(checkId) }
        assertNotNull(check)
        assertEquals(TriggerSourceType.MORNING_WELLNESS_CHECKIN, check!!.sourceType)
        assertEquals(TriggerStatus.PENDING, check.status)
        // The check is planned for later, not sent at once.
        assertTrue(check.scheduledAt > System.currentTimeMillis())
        // The recorded minute of day is within one minute of now. For example, 08:17 gives 497.
        assertEquals(LocalTime.now().let { it.hour * 60 + it.minute }.toDouble(),
            ObservedWakeTime.minuteOfDayToday(context)!!.toDouble(), 1.0)
        val settleDeadline = System.currentTimeMillis() + 5_000
        while (!WakePoll.askedToday(context) && System.currentTimeMillis() < settleDeadline) Thread.sleep(20)
        assertTrue(WakePoll.askedToday(context))

        // Settled: the poll sleeps until tomorrow's morning window.
        val tomorrowFive = LocalDate.now().plusDays(1).atTime(5, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        assertEquals(tomorrowFive, wakePolls().single().triggerAtTime)
    }

    @Test
    fun seenUpBeforeSheConsentedTheCheckIsStillPlannedOnceSheDoes() {
        HealthConsent.answer(context, HealthConsentPolicy.Answer.NO)
        // The first sighting happens while consent is refused.
        MorningWellnessManager(context).recordHostIsUp("app")
        HealthConsent.answer(context, HealthConsentPolicy.Answer.YES)
        // After consent, a second sighting still plans the day's check.
        MorningWellnessManager(context).recordHostIsUp("app")

        val checkId = MorningWellnessManager.checkIdFor(LocalDate.now())
        val dao = NareaDatabase.get(context).triggerCandidateDao()
        val deadline = System.currentTimeMillis() + 10_000
        while (runBlocking { dao.get(checkId) } == null && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertNotNull(runBlocking { dao.get(checkId) })
    }

    @Test
    fun aPhoneWithoutHerAnswerTakesTheHouseholdsConsent() {
        // Clears the local answer, so any yes must come from the server.
        context.getSharedPreferences("narea_health_consent", Context.MODE_PRIVATE).edit().clear().commit()
        // Every path except the consent path gets an empty object.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().setBody(
                if (request.path != "/api/households/hh1/health-consent") "{}"
                else """{"consent":{"status":"granted","granted":true,"version":"${HealthConsentPolicy.VERSION}"}}""",
            )
        }

        // The sync reports true, stores the yes and leaves no pending sync.
        assertTrue(runBlocking { HealthConsent.syncWithServer(context) })
        assertTrue(HealthConsent.answeredYes(context))
        assertFalse(HealthConsent.pendingSync(context))
    }

    @Test
    fun herMorningAnswerIsSentToTheFamilyOnceADay() {
        val reply = CompanionReply(text = "Fijn dat u goed geslapen hebt.", sleepQuality = "goed", wellbeingConcernType = "moe")

        // The second record on the same day returns false.
        assertTrue(runBlocking { MorningWellnessReport.record(context, reply) })
        assertFalse(runBlocking { MorningWellnessReport.record(context, reply) })

        // takeRequest returns null once nothing arrives within 50 ms, which ends the sequence.
        // single then proves only one wellness post was sent.
        val sent = generateSequence { server.takeRequest(50, TimeUnit.MILLISECONDS) }
            .filter { it.path == "/api/households/hh1/wellness" }.toList()
        val body = Json.parseToJsonElement(sent.single().body.readUtf8()).jsonObject
        assertEquals("goed", body["sleepQuality"]!!.jsonPrimitive.content)
        // The reply's concern type is sent as the Feeling.TIRED value.
        assertEquals(Feeling.TIRED, body["wellbeing"]!!.jsonPrimitive.content)
    }

    @Test
    fun theWakeTimeIsLearnedFromHerOwnMornings() {
        val zoneId = ZoneId.systemDefault()
        fun at(day: LocalDate, hour: Int, minute: Int) = day.atTime(hour, minute).atZone(zoneId).toInstant().toEpochMilli()
        val today = LocalDate.now()
        // days[0] is seven days ago and days[6] is yesterday.
        val days = (7 downTo 1).map { today.minusDays(it.toLong()) }

        // A wake while NAREA's alarm had woken the screen yields to her own first sign that day.
        NareaWokeScreen.mark(context, at(days[0], 6, 0))
        // The screen was marked as woken by the app itself at 06:00, and a record at 06:30 gives
        // 390 minutes.
        assertEquals(6 * 60 + 30, ObservedWakeTime.record(context, at(days[0], 6, 30)))
        NareaWokeScreen.markUser(context, System.currentTimeMillis())
        // After the user's own mark, 08:00 replaces the earlier value with 480. The 09:00 record
        // below keeps 480, so the first sign of her own counts.
        assertEquals(8 * 60, ObservedWakeTime.record(context, at(days[0], 8, 0)))
        assertEquals(8 * 60, ObservedWakeTime.record(context, at(days[0], 9, 0)))
        for (day in days.drop(1)) ObservedWakeTime.record(context, at(day, 8, 0))

        // The phone was picked up at six each day, but the observed wake (08:00) is what counts.
        val dao = NareaDatabase.get(context).activityEventDao()
        // SCREEN_ON events at 06:00 on all seven days.
        runBlocking { for (day in days) dao.insert(ActivityEvent(timestamp = at(day, 6, 0), eventType = "SCREEN_ON")) }
        val baseline = runBlocking { DailyHabitAnalyzer.computeBaseline(context) }

        assertTrue(baseline.isEstablished)
        // The average is 480, from the observed wakes, not 360 from the screen events.
        assertEquals(8 * 60, baseline.avgWakeMinuteOfDay)
        // The inactivity check comes two and a half hours after the usual wake.
        assertEquals(10, baseline.checkTriggerHour)
        assertEquals(30, baseline.checkTriggerMinute)
    }
}
