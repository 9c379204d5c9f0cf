/*
 * Robolectric tests for the companion's reply engines. They run against a MockWebServer whose
 * dispatcher hands chat requests to the swappable `chat` lambda, records every SOS post for the
 * household, and answers 404 to anything else. One test starts an external Python backend instead
 * of the mock server. setUp clears the database, starts the server, publishes its base URL and
 * saves a household session, and tearDown undoes these steps. The helpers build a cloud engine
 * over the database-backed agenda, wrap it with a rule-based fallback, and read scheduled alarms
 * back as trigger candidates.
 */
package com.pritevo.app.companion

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.pritevo.app.agenda.AgendaItem
import com.pritevo.app.agenda.CommitmentBackedAgendaRepository
import com.pritevo.app.R
import com.pritevo.app.agenda.NareaDatabase
import com.pritevo.app.data.HouseholdSession
import com.pritevo.app.forgetNareaDatabase
import com.pritevo.app.proactive.CrisisEnd
import com.pritevo.app.proactive.CrisisSession
import com.pritevo.app.proactive.CrisisStep
import com.pritevo.app.proactive.TriggerSourceType
import com.pritevo.app.reminder.ReminderScheduler
import java.io.File
import java.net.ServerSocket
import java.time.Instant
import java.time.ZoneId
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CompanionTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    private val server = MockWebServer()
    private val zone = ZoneId.systemDefault()
    /**
     * Every request to the hh1 SOS path is appended here in arrival order, so tests can count the
     * posts and read their bodies and headers afterwards.
     */
    private val sos = mutableListOf<RecordedRequest>()
    /**
     * The dispatcher calls this again for each chat request, so a test can reassign it before a
     * turn or count calls inside it. The default answers 500, so a test that forgets to set it
     * exercises the failure path.
     */
    private var chat: () -> MockResponse = { MockResponse().setResponseCode(500) }

    @Before
    fun setUp() {
        // The same call runs in tearDown, so it brackets every test.
        forgetNareaDatabase()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when {
                // A prefix match, so any path that starts with the chat endpoint is routed here,
                // streaming or not.
                request.path!!.startsWith("/api/companion/chat") -> chat()
                // An exact match on hh1, the household id saved in the session below.
                request.path == "/api/households/hh1/sos" -> {
                    sos += request
                    MockResponse().setBody("""{"request":{"id":"r1"}}""")
                }
                else -> MockResponse().setResponseCode(404)
            }
        }
        server.start()
        // Publishes the mock server's /api base under the narea.api system property, and tearDown
        // clears it again.
        System.setProperty("narea.api", server.url("/api").toString())
        // Household hh1, member m-parent and token tok-1. Later asserts look for hh1 in the chat
        // body and tok-1 in the SOS header.
        HouseholdSession.save(ctx, "hh1", "PAIR1", "m-parent", "tok-1")
    }

    @After
    fun tearDown() {
        System.clearProperty("narea.api")
        server.shutdown()
        forgetNareaDatabase()
    }

    /** The engines as the program builds them (proactive/ProactiveVoiceAnswerFlow, ui/CompanionViewModel). */
    private fun cloud(baseUrl: String = server.url("/api").toString()): CloudCompanionEngine {
        // One scheduler serves both the agenda repository and the alarm callback, so alarms set
        // from a reply land in the same database that alarms() reads.
        val scheduler = ReminderScheduler(ctx)
        return CloudCompanionEngine(
            nameProvider = { "Els" },
            agenda = CommitmentBackedAgendaRepository(NareaDatabase.get(ctx).commitmentDao(), scheduler, ctx),
            userIdProvider = { HouseholdSession.memberId(ctx) },
            householdIdProvider = { HouseholdSession.householdId(ctx) },
            baseUrl = baseUrl,
            zone = zone,
            context = ctx,
            onAlarmScheduled = { title, epochMillis, insistent ->
                scheduler.schedule(AgendaItem("reminder_$epochMillis", title, epochMillis), insistent, true)
            },
        )
    }

    /**
     * Online state is fixed per engine. The rule engine gets its own repository and scheduler over
     * the same database.
     */
    private fun engine(online: Boolean = true, cloud: CloudCompanionEngine = cloud()) = HybridCompanionEngine(
        cloud,
        RuleBasedCompanionEngine(CommitmentBackedAgendaRepository(NareaDatabase.get(ctx).commitmentDao(), ReminderScheduler(ctx), ctx), zone = zone),
        isOnline = { online },
    )

    /**
     * Reading from time 0 returns every trigger that is still unresolved, whatever its scheduled
     * time.
     */
    private fun alarms() = runBlocking { NareaDatabase.get(ctx).triggerCandidateDao().upcomingCandidates(0) }

    private fun json(body: String) = MockResponse().setBody(body).setHeader("Content-Type", "application/json")

    /**
     * Each event becomes a "data:" line followed by a blank line, so the events "a" and "b" give
     * "data: a\n\ndata: b\n\n".
     */
    private fun sse(vararg events: String) = MockResponse()
        .setHeader("Content-Type", "text/event-stream")
        .setBody(events.joinToString("") { "data: $it\n\n" })

    @Test
    fun streamedTurnThroughTheBackendReplacementCarriesTheAskedGroceryItem() = runBlocking {
        // Binds port 0 to let the OS pick a free port, then closes the socket so the backend can
        // take that port.
        val port = ServerSocket(0).use { it.localPort }
        val backend = ProcessBuilder("python3", "stubs/backend.py", "--port", "$port")
            .redirectErrorStream(true).redirectOutput(File("target/companion-backend.log")).start()
        try {
            val base = "http://127.0.0.1:$port/api"
            val http = OkHttpClient()
            // Polls /health every 100 ms for up to 10 s. runCatching turns a refused connection
            // into false, so the loop keeps waiting until the deadline.
            val until = System.currentTimeMillis() + 10_000
            while (runCatching { http.newCall(Request.Builder().url("$base/health").build()).execute().use { it.isSuccessful } }
                    .getOrDefault(false).not()) {
                if (System.currentTimeMillis() > until) fail("backend replacement did not start")
                Thread.sleep(100)
            }
            val deltas = StringBuilder()
            // With forceAdd, "melk" must come back as the only grocery item. The streamed
            // fragments, joined, must equal the final reply text.
            val reply = engine(cloud = cloud(base)).replyStreaming(
                CompanionTurn("Zet melk op de lijst", forceAdd = true, forceAddItem = "melk"),
                onReplyDelta = { deltas.append(it) },
            )
            assertTrue(reply.text, reply.text.contains("\"Zet melk op de lijst\""))
            assertEquals(reply.text, deltas.toString())
            assertEquals(listOf("melk"), reply.groceryItems.map { it.productName })
            assertFalse(reply.isOffline)
        } finally {
            // Runs in finally so the child process stops even when an assert fails.
            backend.destroy()
            backend.waitFor(5, TimeUnit.SECONDS)
        }
    }

    @Test
    fun replysActionsAreCarriedOutAlarmPersonAndFamilyAlert() = runBlocking {
        // The reply carries four actions, a familyMessage padded with spaces and a blank
        // quietRequest.
        chat = {
            json(
                """{"reply":"Goed, ik zet het klaar.","alarm":{"time":"15:00","label":"Tandarts"},""" +
                    """"rememberPerson":{"name":"Anna","relation":"Zus"},"familyAlert":"Mama is gevallen",""" +
                    """"familyMessage":" Ik kom morgen langs ","quietRequest":"  "}""",
            )
        }
        val reply = engine().reply(CompanionTurn("Zet een wekker om drie uur voor de tandarts, mijn zus Anna weet ervan"))
        assertEquals("Goed, ik zet het klaar.", reply.text)
        assertFalse(reply.isOffline)
        // familyMessage is trimmed and the whitespace-only quietRequest becomes null.
        assertEquals("Ik kom morgen langs" to null, reply.familyMessage to reply.quietRequest)
        assertTrue(server.takeRequest().body.readUtf8().let { it.contains("\"householdId\":\"hh1\"") && it.contains("wekker om drie uur") })
        // Only the alarm is scheduled during reply(). The person and the family alert wait for
        // ReplyActions.apply.
        val alarm = alarms().single()
        assertEquals(TriggerSourceType.GENERIC_ALARM, alarm.sourceType)
        assertEquals(15, Instant.ofEpochMilli(alarm.scheduledAt).atZone(zone).hour)

        val said = mutableListOf<String>()
        // apply returns true here. It stores the person, posts the SOS and speaks the countdown
        // line before the sent line, in that order.
        assertTrue(ReplyActions.apply(ctx, reply, say = { said += it }))

        assertEquals(listOf("Anna"), NareaDatabase.get(ctx).personDao().all().map { it.displayName })
        assertEquals(1, sos.size)
        // The SOS body holds only the alert text, not the reply or the family message.
        assertEquals("""{"message":"Mama is gevallen"}""", sos[0].body.readUtf8())
        assertEquals("tok-1", sos[0].getHeader("X-Device-Token"))
        assertEquals(
            listOf(ctx.getString(R.string.companion_alert_countdown_voice), ctx.getString(R.string.companion_family_alert_sent)),
            said,
        )
    }

    @Test
    fun offlineTheRulesAnswerTheTurnWithoutTheBackend() = runBlocking {
        val reply = engine(online = false).reply(CompanionTurn("bel Anna"))
        assertEquals("Anna", reply.callTarget)
        assertTrue(reply.isOffline)
        // Offline, the rule engine answers and the server sees no request at all.
        assertEquals(0, server.requestCount)
    }

    @Test
    fun offlineACallAskedWithBelJeNamesOnlyThePerson() = runBlocking {
        assertEquals("Anna", engine(online = false).reply(CompanionTurn("bel je Anna")).callTarget)
    }

    @Test
    fun hybridRetriesTheCloudOnceThenFallsBackToTheRules() = runBlocking {
        var calls = 0
        // The first call fails with 500 and the second succeeds, so one retry is enough and the
        // reply counts as online.
        chat = { if (++calls == 2) json("""{"reply":"Nu wel."}""") else MockResponse().setResponseCode(500) }
        val retried = engine().reply(CompanionTurn("hallo"))
        assertEquals("Nu wel." to false, retried.text to retried.isOffline)

        chat = { MockResponse().setResponseCode(503) }
        val fallback = engine().reply(CompanionTurn("bel Anna"))
        assertEquals("Anna" to true, fallback.callTarget to fallback.isOffline)
        // Four requests in all: two for the retried turn, then two failed 503 tries before the
        // rules answer "bel Anna".
        assertEquals(4, server.requestCount)
    }

    @Test
    fun streamedReplyToleratesABrokenEventAndFailsOnAnErrorEventOrAMissingDone() = runBlocking {
        val deltas = StringBuilder()
        // The malformed "{broken" and the heartbeat are skipped. Only the fragments "Hal" and "lo"
        // reach onReplyDelta, and done supplies the final text and conversationMode.
        chat = {
            sse("""{"type":"replyDelta","fragment":"Hal"}""", "{broken", """{"type":"heartbeat"}""",
                """{"type":"replyDelta","fragment":"lo"}""", """{"type":"done","reply":"Hallo","conversationMode":true}""")
        }
        val reply = cloud().replyStreaming(CompanionTurn("hoi"), { deltas.append(it) })
        assertEquals("Hallo", deltas.toString())
        assertEquals("Hallo" to true, reply.text to reply.conversationMode)

        // The error event's text becomes the exception message, even after a fragment has already
        // streamed.
        chat = { sse("""{"type":"replyDelta","fragment":"Ha"}""", """{"type":"error","error":"model down"}""") }
        assertEquals("model down", runCatching { cloud().replyStreaming(CompanionTurn("hoi"), {}) }.exceptionOrNull()?.message)
        chat = { sse("""{"type":"replyDelta","fragment":"Ha"}""") }
        assertEquals("stream ended without done event",
            runCatching { cloud().replyStreaming(CompanionTurn("hoi"), {}) }.exceptionOrNull()?.message)
    }

    @Test
    fun aCrisisEndsOnAConfirmedRecoveryAndNotOnZekerNiet() {
        // The check_recovery step was spoken and the host said "Het zakt", so the next yes asks
        // for confirmation instead of closing.
        val session = CrisisSession("c1", startedAt = 0L)
        session.noteStepSpoken("check_recovery")
        session.noteHostText("Het zakt")
        assertTrue(session.onHostTurn("ja graag", 1_000L) is CrisisStep.Say)
        assertEquals(CrisisSession.Phase.CONFIRMING_RECOVERY, session.phase)
        // "zeker niet" contains "zeker" but does not confirm the recovery. It hands the turn to
        // the model rather than ending the crisis.
        assertEquals(CrisisStep.AskModel, session.onHostTurn("zeker niet", 2_000L))

        assertTrue(session.onHostTurn("ja graag", 3_000L) is CrisisStep.Say)
        // After a fresh "ja graag" puts the session back into confirming, a plain "zeker" closes
        // it as RECOVERED.
        assertEquals(CrisisEnd.RECOVERED, (session.onHostTurn("zeker", 4_000L) as CrisisStep.Close).how)
    }

    @Test
    fun anAlarmTheHostDidNotAskForOrOnAStaleReplyIsNotSet() = runBlocking {
        // Every turn gets an alarm back. The first turn never asks for one, and the second is
        // marked stale, so neither may schedule it.
        chat = { json("""{"reply":"Prima.","alarm":{"time":"15:00","label":"Tandarts"}}""") }
        assertEquals("Prima.", engine().reply(CompanionTurn("Ik ga vanmiddag naar de tandarts")).text)
        assertEquals("Prima.", engine().reply(CompanionTurn("Zet een wekker om drie uur"), isStale = { true }).text)
        assertTrue(alarms().isEmpty())
    }
}
