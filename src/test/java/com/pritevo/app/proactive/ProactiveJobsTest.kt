/*
 * Runs proactive check-ins end to end under Robolectric, from planning and alarms to delivery and
 * the host's answer. Planning on a sign of life stores checks and sets their alarms. An alarm's
 * receiver runs the engine through uniquely named WorkManager work, and the engine starts the
 * popup, records an awaiting interaction and arms the voice ladder. The ladder re-asks, or for a
 * morning check rings an alarm service. Answers, snoozes, guided help by push, policy holds and
 * commitment follow-ups are covered after that. The tests share the Room database, a paired
 * MockWebServer backend, a synchronous test WorkManager and the shadow AlarmManager. Work
 * finishing on other threads is awaited by idling the main looper within deadlines.
 */
package com.pritevo.app.proactive

import android.app.AlarmManager
import android.app.Application
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.Bundle
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextInput
import com.google.firebase.messaging.RemoteMessage
import com.pritevo.app.R
import com.pritevo.app.family.push.NareaMessagingService
import com.pritevo.app.awaitProcessLocks
import com.pritevo.app.forgetViewModelFactory
import com.pritevo.app.ui.MainActivity
import com.pritevo.app.ui.forgetChat
import com.pritevo.app.ui.goOnline
import com.pritevo.app.ui.passParentGates
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowAudioRecord
import android.os.PowerManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.platform.app.InstrumentationRegistry
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.pritevo.app.agenda.NareaDatabase
import com.pritevo.app.companion.CompanionReply
import com.pritevo.app.companion.ReplyActions
import com.pritevo.app.data.HealthConsent
import com.pritevo.app.data.HealthConsentPolicy
import com.pritevo.app.forgetNareaDatabase
import com.pritevo.app.startForPairedHousehold
import com.pritevo.app.stopBackend
import com.pritevo.app.medication.Medication
import com.pritevo.app.profile.CachedProfileSection
import com.pritevo.app.useZoneWhereItIs
import com.pritevo.app.wellness.HostUpRecorder
import com.pritevo.app.host.ConsentScope
import com.pritevo.app.host.ConsentState
import com.pritevo.app.host.HostConsentEntry
import com.pritevo.app.memory.Commitment
import com.pritevo.app.memory.CommitmentKind
import com.pritevo.app.memory.CommitmentState
import com.pritevo.app.role.Role
import com.pritevo.app.role.RolePreferences
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

/** A check-in from its plan and alarm to the host: the day plan, the engine's delivery, guided help by push, the policy that holds it back, a commitment's follow-up. */
@RunWith(RobolectricTestRunner::class)
class ProactiveJobsTest {

    /**
     * Shared by the database, preferences, alarms and started activities, so state set here is
     * what the code under test reads.
     */
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Stands in as the paired household's backend; started in setUp and stopped in tearDown.
     */
    private val server = MockWebServer()
    /** The default zone a test replaced (useZoneWhereItIs), put back after it. */
    private var zoneBefore: TimeZone? = null

    /**
     * Empty because each test launches its own activity through ActivityScenario and only then
     * queries the Compose tree.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun setUp() {
        // Drops any database left by another class so each test starts with no candidates,
        // interactions or consents.
        forgetNareaDatabase()
        server.startForPairedHousehold(context)
        RolePreferences.set(context, Role.PARENT)
        // SynchronousExecutor runs enqueued work on the enqueuing thread, so work started by a
        // receiver can finish without a real scheduler.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            context, Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
        )
        // Reports drawing over other apps as allowed for the popup activity.
        ShadowSettings.setCanDrawOverlays(true)
    }

    @After
    fun tearDown() {
        // Waits for in-process locks to be released before the database and backend are torn down
        // under running work.
        awaitProcessLocks()
        // The test WorkManager would outlive this class and run other classes' enqueued work.
        WorkManagerImpl.setDelegate(null)
        forgetNareaDatabase()
        server.stopBackend()
        // Puts back the zone only when a test replaced it; zoneBefore stays null otherwise.
        zoneBefore?.let(TimeZone::setDefault)
        // Clears the microphone source set by the guided-help test so it cannot feed later tests.
        ShadowAudioRecord.clearSource()
        forgetChat()
    }

    private val db get() = NareaDatabase.get(context)

    /**
     * Builds a medication check due one second ago with two options; "later" carries minutes=15,
     * which the snooze test relies on.
     */
    private fun check(
        id: String,
        type: TriggerSourceType = TriggerSourceType.MEDICATION,
        category: ConsentScope = ConsentScope.MEDICATION,
        status: TriggerStatus = TriggerStatus.PENDING,
    ): TriggerCandidate {
        // One timestamp for both scheduledAt and createdAt, so the check is already due when
        // stored.
        val now = System.currentTimeMillis()
        return TriggerCandidate(
            id = id, category = category, sourceType = type, sourceReferenceId = "med-1",
            title = "Medicatie", spokenMessage = "Tijd voor uw tabletten.", visualMessage = "Tijd voor uw tabletten.",
            scheduledAt = now - 1_000, priority = Priority.P3, requiresExactTiming = true,
            interactionOptions = listOf(
                InteractionOption("taken", "Ingenomen", "medication.taken"),
                InteractionOption("later", "Later", "trigger.snooze", mapOf("minutes" to "15")),
            ),
            status = status, createdAt = now,
        )
    }

    /**
     * Null when no row with that id exists.
     */
    private fun statusOf(id: String) = runBlocking { db.triggerCandidateDao().get(id)?.status }

    /**
     * A getter, so each use reads the alarms scheduled at that moment.
     */
    private val alarms get() = shadowOf(context.getSystemService(AlarmManager::class.java)).scheduledAlarms

    @Test
    fun theHostUpPlansTodaysMealAndMedicationChecksWithTheirAlarms() {
        // 04:xx local time: the whole day lies ahead, before the morning check's window.
        zoneBefore = useZoneWhereItIs(4)
        // Health consent answered yes; the medication and meal checks below are planned after it.
        HealthConsent.answer(context, HealthConsentPolicy.Answer.YES)
        // The app was first started two days ago (NareaApp marks its first run; planning waits a day).
        context.getSharedPreferences("narea_quiet_start", Context.MODE_PRIVATE).edit()
            .putLong("first_seen_at", System.currentTimeMillis() - 2 * 86_400_000L).commit()
        runBlocking {
            // A nutrition profile saying meals are forgotten; the test expects breakfast, lunch
            // and dinner checks from it.
            db.cachedProfileSectionDao().upsert(CachedProfileSection("nutrition", "{\"forgets_meals\":true}", null))
            // Daily at 10:00, started yesterday, so exactly one dose falls today.
            db.healthDao().insertMedication(
                Medication(name = "Metformine", dosage = "500 mg", timeOfDay = "10:00", frequency = "daily",
                    instructions = "", color = "", iconName = "", startDate = LocalDate.now().minusDays(1), endDate = null),
            )
            // The only step after the setup, so planning is expected to follow from noting this
            // sign of life.
            HostUpRecorder.note(context, "scherm aan")
        }

        val dao = db.triggerCandidateDao()
        val meals = runBlocking { dao.pendingBySourceType(TriggerSourceType.MEAL_CHECK) }
        assertEquals(setOf("breakfast", "lunch", "dinner"), meals.map { it.sourceReferenceId }.toSet())
        val dose = runBlocking { dao.pendingBySourceType(TriggerSourceType.MEDICATION) }.single()
        // With the default zone at 04:xx, 10:00 today in that zone still lies ahead, and its epoch
        // millis must equal the stored time.
        assertEquals(LocalDate.now().atTime(LocalTime.of(10, 0)).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(), dose.scheduledAt)
        // Each stored check has its alarm at its stored time.
        for (check in meals + dose) {
            // singleOrNull fails on a duplicate alarm as well as a missing one: each check needs
            // exactly one alarm with its id at its time.
            assertNotNull(check.id, alarms.singleOrNull {
                shadowOf(it.operation).savedIntent.getStringExtra(TriggerReceiver.EXTRA_TRIGGER_ID) == check.id &&
                    it.triggerAtTime == check.scheduledAt
            })
        }
        assertTrue(DayPlanner(context).hasPlannedToday())
    }

    @Test
    fun aDueCheckFiredByItsAlarmIsDeliveredAsThePopup() {
        val candidate = check("t-due")
        runBlocking { db.triggerCandidateDao().upsert(candidate) }

        // The receiver is expected to enqueue unique work named proactive_evaluate_ plus the
        // trigger id, which is polled below.
        TriggerReceiver().onReceive(
            context,
            Intent(TriggerReceiver.ACTION).putExtra(TriggerReceiver.EXTRA_TRIGGER_ID, candidate.id),
        )
        val work = WorkManager.getInstance(context)
        // Polling ends at 20 seconds, so a hang fails the state assertion instead of blocking the
        // run.
        val deadline = System.currentTimeMillis() + 20_000
        fun finished() = work.getWorkInfosForUniqueWork("proactive_evaluate_t-due").get()
            .all { it.state.isFinished }
        while (!finished() && System.currentTimeMillis() < deadline) {
            // Runs tasks posted to the main thread, which the engine's delivery may wait on.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        assertEquals(WorkInfo.State.SUCCEEDED, work.getWorkInfosForUniqueWork("proactive_evaluate_t-due").get().single().state)

        // The popup started by delivery, taken off the queue of started activities.
        val started = shadowOf(context as Application).nextStartedActivity
        assertEquals(ProactiveOverlayActivity::class.java.name, started.component?.className)
        assertArrayEquals(arrayOf("t-due"), started.getStringArrayExtra(ProactiveOverlayActivity.EXTRA_INTERACTION_TRIGGER_IDS))
        assertEquals(TriggerStatus.DELIVERED, statusOf("t-due"))
        val interaction = runBlocking { db.proactiveInteractionDao().forTrigger("t-due") }.single()
        assertEquals(InteractionState.AWAITING_RESPONSE, interaction.state)
        // Valid responses are the option ids in their stored order.
        assertEquals(listOf("taken", "later"), interaction.validResponses)
        assertTrue(ProactiveVoiceLadder.allArmed(context).any { it.triggerId == "t-due" })
    }

    @Test
    fun anUnansweredCheckIsAskedAgainWhenItsLadderAlarmFires() {
        HealthConsent.answer(context, HealthConsentPolicy.Answer.YES)
        runBlocking {
            db.triggerCandidateDao().upsert(check("t-ladder"))
            // Evaluated directly rather than through the alarm and work route, which the previous
            // test covers.
            ProactiveEngine.evaluate(context, "t-ladder")
        }
        val app = shadowOf(context as Application)
        // Consumes the first popup so the next started activity read below is the re-ask.
        assertNotNull(app.nextStartedActivity)

        // No answer came; the ladder's next rung is due now and its alarm goes off.
        ProactiveVoiceLadder.scheduleReaskAt(context, "t-ladder", System.currentTimeMillis())
        val alarm = alarms.single {
            shadowOf(it.operation).savedIntent.getStringExtra(ProactiveVoiceLadderReceiver.EXTRA_TRIGGER_ID) == "t-ladder"
        }
        // Fires the alarm's PendingIntent, delivering it to ProactiveVoiceLadderReceiver.
        alarm.operation!!.send()
        // The repeat is counted on the receiver's thread just after the popup is started.
        val deadline = System.currentTimeMillis() + 20_000
        // Waits for both signals, because the repeat count is written after the popup is started.
        while ((app.peekNextStartedActivity() == null || ProactiveVoiceLadder.repeatsDone(context, "t-ladder") == 0) &&
            System.currentTimeMillis() < deadline
        ) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }

        val again = app.nextStartedActivity
        assertEquals(ProactiveOverlayActivity::class.java.name, again.component?.className)
        assertArrayEquals(arrayOf("t-ladder"), again.getStringArrayExtra(ProactiveOverlayActivity.EXTRA_INTERACTION_TRIGGER_IDS))
        // Exactly one repeat for one fired rung.
        assertEquals(1, ProactiveVoiceLadder.repeatsDone(context, "t-ladder"))
    }

    @Test
    fun anUnansweredMorningCheckRingsTheAlarmAtItsDeadlineAndTheHostStopsIt() {
        HealthConsent.answer(context, HealthConsentPolicy.Answer.YES)
        // The phone lies unused: no sign of life, nothing busy.
        shadowOf(context.getSystemService(PowerManager::class.java)).setIsInteractive(false)
        // The test treats deadlineAt(0L) as the deadline's distance from asking, so subtracting it
        // and one more minute places askedAt a minute past its deadline.
        val askedAt = System.currentTimeMillis() - MorningCheckEscalation.deadlineAt(0L) - 60_000L
        runBlocking {
            // Stored as already delivered with no options: the check was asked and nothing was
            // answered.
            db.triggerCandidateDao().upsert(
                check("t-morning", TriggerSourceType.MORNING_WELLNESS_CHECKIN, ConsentScope.WELLBEING_QUESTIONS, TriggerStatus.DELIVERED)
                    .copy(scheduledAt = askedAt, interactionOptions = emptyList()),
            )
        }
        ProactiveVoiceLadder.arm(context, "t-morning", TriggerSourceType.MORNING_WELLNESS_CHECKIN, askedAt, askedAt)

        val alarm = alarms.single {
            shadowOf(it.operation).savedIntent.getStringExtra(ProactiveVoiceLadderReceiver.EXTRA_TRIGGER_ID) == "t-morning"
        }
        alarm.operation!!.send()
        val app = shadowOf(context as Application)
        val deadline = System.currentTimeMillis() + 20_000
        // Waits for a started service rather than an activity, since this escalation rings through
        // MorningAlarmService.
        while (app.peekNextStartedService() == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }

        val ringing = app.nextStartedService
        assertEquals(MorningAlarmService::class.java.name, ringing.component?.className)
        assertEquals("t-morning", ringing.getStringExtra(MorningAlarmSignal.EXTRA_TRIGGER_ID))
        val alert = WorkManager.getInstance(context)
            .getWorkInfosForUniqueWork("wellness_alert_no_response_morning_check_${LocalDate.now()}").get()
        assertEquals(1, alert.size)
        // The ladder is disarmed once the alarm rings, so it cannot re-ask on top of it.
        assertTrue(ProactiveVoiceLadder.allArmed(context).none { it.triggerId == "t-morning" })

        // The host taps stop.
        context.sendBroadcast(
            Intent(context, MorningAlarmStopReceiver::class.java).putExtra(MorningAlarmSignal.EXTRA_TRIGGER_ID, "t-morning"),
        )
        // Delivers the broadcast queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(MorningAlarmService::class.java.name, app.nextStoppedService?.component?.className)
    }

    @Test
    fun anAnswerInThePopupClosesTheCheckAndIsReportedToTheServer() {
        HealthConsent.answer(context, HealthConsentPolicy.Answer.YES)
        runBlocking {
            db.triggerCandidateDao().upsert(check("t-answer", TriggerSourceType.APPOINTMENT, ConsentScope.APPOINTMENTS))
            ProactiveEngine.evaluate(context, "t-answer")
        }
        val popup = shadowOf(context as Application).nextStartedActivity
        // The popup asks a locked phone to dismiss its keyguard (Robolectric's unlocked keyguard
        // can't take the popup's null callback).
        shadowOf(context.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)

        ActivityScenario.launch<ProactiveOverlayActivity>(popup).use {
            compose.waitUntil(10_000) { compose.onAllNodesWithText("Ingenomen").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("Ingenomen").performClick()
            // Idling inside the wait lets main-thread work from the click run; both the open
            // interaction and the ladder must be gone.
            compose.waitUntil(10_000) {
                shadowOf(Looper.getMainLooper()).idle()
                runBlocking { db.proactiveInteractionDao().awaitingResponse() }.none { it.triggerId == "t-answer" } &&
                    ProactiveVoiceLadder.allArmed(context).none { it.triggerId == "t-answer" }
            }
        }

        // The outcome goes out with the next send.
        val send = WorkManager.getInstance(context).getWorkInfosForUniqueWork("question_outcome_send").get().single()
        // The test driver marks the send's constraints and initial delay as met, so it runs now on
        // the synchronous executor.
        WorkManagerTestInitHelper.getTestDriver(context)!!.apply {
            setAllConstraintsMet(send.id)
            setInitialDelayMet(send.id)
        }
        val deadline = System.currentTimeMillis() + 10_000
        var body = ""
        while (System.currentTimeMillis() < deadline && body.isEmpty()) {
            // Returns null after 200 ms without a request; continue re-checks the deadline.
            val request = server.takeRequest(200, java.util.concurrent.TimeUnit.MILLISECONDS) ?: continue
            // Other calls to the backend are skipped; only the journal batch body is kept.
            if (request.path.orEmpty().contains("journal/events/batch")) body = request.body.readUtf8()
        }
        // The body is the failure message, so a mismatch shows what was sent.
        assertTrue(body, body.contains("|beantwoord|"))
    }

    @Test
    fun aCheckArrivingWhileAnOfferIsShownTakesThePopupOver() {
        HealthConsent.answer(context, HealthConsentPolicy.Answer.YES)
        // The popup starts as a guided-help offer for "t-lunch", not as a check.
        val offer = Intent(context, ProactiveOverlayActivity::class.java)
            .putExtra(ProactiveOverlayActivity.EXTRA_GUIDED_OFFER_TRIGGER_ID, "t-lunch")
            .putExtra(ProactiveOverlayActivity.EXTRA_GUIDED_OFFER_CHECK_TYPE, TriggerSourceType.MEAL_CHECK.name)
            .putExtra(ProactiveOverlayActivity.EXTRA_GUIDED_OFFER_GOAL, "een lunch kiezen")
        shadowOf(context.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)

        ActivityScenario.launch<ProactiveOverlayActivity>(offer).use { scenario ->
            runBlocking {
                // A new check evaluated while the offer is on screen; the engine's popup intent is
                // read next.
                db.triggerCandidateDao().upsert(check("t-next", TriggerSourceType.APPOINTMENT, ConsentScope.APPOINTMENTS))
                ProactiveEngine.evaluate(context, "t-next")
            }
            val next = shadowOf(context as Application).nextStartedActivity
            lateinit var popup: ProactiveOverlayActivity
            scenario.onActivity {
                popup = it
                // Delivers the engine's intent to the running popup, as Android does for an
                // activity already on top.
                InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, next)
            }
            // The popup restarts with the intent it set itself (Robolectric's recreate attaches its
            // first intent again, Android's the one set): the check's id, and no offer to run again.
            compose.waitUntil(10_000) {
                shadowOf(Looper.getMainLooper()).idle()
                popup.intent.getStringArrayExtra(ProactiveOverlayActivity.EXTRA_INTERACTION_TRIGGER_IDS) != null
            }
            assertArrayEquals(arrayOf("t-next"), popup.intent.getStringArrayExtra(ProactiveOverlayActivity.EXTRA_INTERACTION_TRIGGER_IDS))
            // No offer extra is left, so the offer cannot run again after the restart.
            assertNull(popup.intent.getStringExtra(ProactiveOverlayActivity.EXTRA_GUIDED_OFFER_TRIGGER_ID))
        }
    }

    @Test
    fun aSnoozeChosenLateWaitsItsMinutesFromTheAnswer() = runBlocking {
        val now = System.currentTimeMillis()
        // Due an hour ago, so a snooze counted from scheduledAt would land 45 minutes in the past.
        db.triggerCandidateDao().upsert(check("t-snooze").copy(scheduledAt = now - 3_600_000L))
        db.proactiveInteractionDao().upsert(ProactiveInteraction("i-snooze", "t-snooze", InteractionState.AWAITING_RESPONSE, createdAt = now))

        // Resolves option "later" for the interaction at the moment of answering, now.
        val snoozed = OptionResolution.resolve(context, db.proactiveInteractionDao(), db.triggerCandidateDao(), "i-snooze", "later", now)

        // Fifteen minutes from the answer: now plus 900,000 ms.
        assertEquals(now + 15 * 60_000L, snoozed?.scheduledAt)
        assertNotNull(alarms.singleOrNull { it.triggerAtTime == now + 15 * 60_000L })
    }

    @Test
    fun guidedHelpOfferedByPushIsAcceptedAloudAndRunsItsTurnsInTheChat() {
        // 10:xx local time: no night rest.
        zoneBefore = useZoneWhereItIs(10)
        passParentGates(context)
        forgetViewModelFactory()
        goOnline(context)
        // Thread-safe lists, because the dispatcher writes on server threads while the test reads
        // them.
        val turns = CopyOnWriteArrayList<String>()
        val journal = CopyOnWriteArrayList<String>()
        // A dispatcher replaces the reply queue: replies are chosen by request path.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.path.orEmpty()
                return when {
                    path.startsWith("/api/companion/transcribe") -> MockResponse().setBody("""{"spokenText":"Ja, graag."}""")
                    // The first guided turn gets the guide's question; any later turn gets the
                    // closing reply marked done with an outcome.
                    path == "/api/companion/guided-turn" -> {
                        turns += request.body.readUtf8()
                        MockResponse().setBody(
                            if (turns.size == 1) """{"reply":"Zullen we samen soep kiezen?"}"""
                            else """{"reply":"Eet smakelijk.","done":true,"outcomeNl":"Anna koos tomatensoep."}""",
                        )
                    }
                    // Journal posts are kept so the outcome can be looked for below.
                    path.endsWith("/profile/journal/events") -> MockResponse().setBody("{}").also { journal += request.body.readUtf8() }
                    else -> MockResponse().setResponseCode(404)
                }
            }
        }
        // The microphone hears her answer from 0.8 s to 1.8 s after it opens, then quiet.
        var openedAt = 0L
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                // Sleeping one ms per 16 samples paces reads at 16,000 samples a second: a read of
                // 1,600 shorts takes 100 ms.
                Thread.sleep(sizeInShorts / 16L)
                // The clock starts at the first read, so the voiced window is measured from when
                // the microphone opens.
                if (openedAt == 0L) openedAt = System.currentTimeMillis()
                val voiced = System.currentTimeMillis() - openedAt in 800L..1800L
                // Voiced stretches are a square wave of 16-sample period at ±6000; the rest is
                // silence.
                for (i in 0 until sizeInShorts) audioData[offsetInShorts + i] = if (voiced) (if (i % 16 < 8) 6000 else -6000).toShort() else 0
                return sizeInShorts
            }
        })

        // The data payload a guided-help push carries: its kind, trigger, check type and goal.
        val push = Bundle().apply {
            putString("kind", "guided_help"); putString("triggerId", "t-lunch")
            putString("checkType", TriggerSourceType.MEAL_CHECK.name); putString("goal", "een lunch kiezen")
        }
        // setupService creates the messaging service; the RemoteMessage is built from the bundle.
        Robolectric.setupService(NareaMessagingService::class.java).onMessageReceived(RemoteMessage(push))
        val app = shadowOf(context as Application)
        val deadline = System.currentTimeMillis() + 10_000
        // The offer popup is started off the test thread, so its start is polled for up to 10
        // seconds.
        while (app.peekNextStartedActivity() == null && System.currentTimeMillis() < deadline) Thread.sleep(20)
        val offer = app.nextStartedActivity
        assertEquals("een lunch kiezen", offer.getStringExtra(ProactiveOverlayActivity.EXTRA_GUIDED_OFFER_GOAL))
        shadowOf(context.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)

        // The popup offers help aloud; her "ja" starts the session and opens the chat.
        ActivityScenario.launch<ProactiveOverlayActivity>(offer).use {
            // The session's watchdog alarm is armed last, once the chat is opened.
            compose.waitUntil(20_000) {
                shadowOf(Looper.getMainLooper()).idle()
                alarms.any { shadowOf(it.operation).savedIntent.component?.className == GuidedHelpReceiver::class.java.name }
            }
        }
        // Drains started activities until the chat; first throws if none was started.
        val chat = generateSequence { app.nextStartedActivity }.first { it.component?.className == MainActivity::class.java.name }
        assertTrue(chat.getBooleanExtra("open_chat", false))

        // The chat opens with the guide's first turn; her typed answer is the next.
        ActivityScenario.launch<MainActivity>(chat).use {
            compose.waitUntil(10_000) { compose.onAllNodesWithText("Zullen we samen soep kiezen?").fetchSemanticsNodes().isNotEmpty() }
            // The one text field in the chat takes the typed answer.
            compose.onNode(hasSetTextAction()).performTextInput("Tomatensoep graag")
            compose.onNodeWithText(context.getString(R.string.main_chat_send_button)).performClick()
            compose.waitUntil(10_000) { compose.onAllNodesWithText("Eet smakelijk.").fetchSemanticsNodes().isNotEmpty() }
        }
        assertEquals(2, turns.size)
        // The opening turn carries the session's marker and the goal from the push.
        assertTrue(turns[0], turns[0].contains(GuidedHelpSession.OPENING_MARKER) && turns[0].contains("een lunch kiezen"))
        // The second turn sends the guide's question together with her typed answer.
        assertTrue(turns[1], turns[1].contains("Zullen we samen soep kiezen?") && turns[1].contains("Tomatensoep graag"))
        // Done: the session closes and its outcome reaches the family's journal.
        assertNull(GuidedHelpStore.current(GuidedHelpStore.of(context)))
        // The journal post may land after the chat shows the reply, so it is polled for up to 5
        // seconds.
        val journalDeadline = System.currentTimeMillis() + 5_000
        while (journal.none { "Anna koos tomatensoep." in it } && System.currentTimeMillis() < journalDeadline) Thread.sleep(20)
        assertTrue(journal.toString(), journal.any { "Anna koos tomatensoep." in it })
    }

    @Test
    fun theHostPolicyHoldsChecksBack() = runBlocking {
        // 08:xx local time: a meal check fits the hour, the floor below lies ahead.
        zoneBefore = useZoneWhereItIs(8)
        val dao = db.triggerCandidateDao()
        val now = System.currentTimeMillis()

        // A house rule from the companion's reply sets the morning floor: a meal check due before it waits.
        ReplyActions.applyStanding(
            context, CompanionReply("Goed.", houseRule = HouseRulesLocal.Request("add", "Niet storen voor 11:00")),
        )
        // A meal check due now, at 08:xx, falls before the 11:00 floor.
        dao.upsert(check("t-floor", TriggerSourceType.MEAL_CHECK, ConsentScope.WELLBEING_QUESTIONS))
        ProactiveEngine.evaluate(context, "t-floor")
        assertEquals(TriggerStatus.DEFERRED, statusOf("t-floor"))

        // A quiet window the follow-up may not pass: suppressed, whatever the hour.
        db.quietWindowDao().upsert(QuietWindow("q1", now - 60_000, now + 3_600_000, "dokter", createdAt = now))
        dao.upsert(check("t-quiet", TriggerSourceType.COMMITMENT_FOLLOW_UP, ConsentScope.APPOINTMENTS))
        ProactiveEngine.evaluate(context, "t-quiet")
        assertEquals(TriggerStatus.SUPPRESSED, statusOf("t-quiet"))

        // Today's cap of one medication check is used up: the next waits.
        db.hostConsentDao().upsert(HostConsentEntry(ConsentScope.MEDICATION, maxFrequencyCount = 1))
        // A delivered medication check already counts against today's one.
        dao.upsert(check("t-earlier", status = TriggerStatus.DELIVERED))
        dao.upsert(check("t-capped"))
        ProactiveEngine.evaluate(context, "t-capped")
        assertEquals(TriggerStatus.DEFERRED, statusOf("t-capped"))

        // A revoked consent drops it.
        db.hostConsentDao().upsert(HostConsentEntry(ConsentScope.MEDICATION, status = ConsentState.REVOKED))
        dao.upsert(check("t-revoked"))
        ProactiveEngine.evaluate(context, "t-revoked")
        assertEquals(TriggerStatus.SUPPRESSED, statusOf("t-revoked"))

        // None of the four held checks started a popup.
        assertNull(shadowOf(context as Application).nextStartedActivity)
    }

    @Test
    fun aDueCommitmentGetsOneScheduledFollowUp() = runBlocking {
        val dueAt = System.currentTimeMillis() + 2 * 3_600_000L
        // Open and due in two hours, created a day before it is due.
        db.commitmentDao().insert(
            Commitment("c1", "de huisarts bellen", dueAt, CommitmentKind.CALL, state = CommitmentState.OPEN, createdAt = dueAt - 86_400_000L),
        )

        ProactiveFollowUp(context).remindPendingCommitments(settled = true)
        // A second run must not add another follow-up for the same commitment.
        ProactiveFollowUp(context).remindPendingCommitments(settled = true)

        val stored = db.triggerCandidateDao().findAllBySourceReference(TriggerSourceType.COMMITMENT_FOLLOW_UP, "c1")
        assertEquals(1, stored.size)
        // The follow-up is scheduled at the commitment's due time, with its alarm at that time.
        assertEquals(dueAt, stored.single().scheduledAt)
        assertNotNull(alarms.singleOrNull { it.triggerAtTime == dueAt })
    }
}
