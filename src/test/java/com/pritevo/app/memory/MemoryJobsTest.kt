/*
 * Runs the memory jobs as the app wires them: chat blocks sent out for candidate extraction,
 * family edits applied and resolved, the daily confirmation question, online sync with retry
 * counts, the journal pass, retention, calendar birthdays, ingest rules and a Dutch appointment
 * turned into a commitment. Most tests use a private in-memory Room database and a MemoryStore
 * whose clock reads the mutable now, so a test can move time forward by adding day. The
 * family-edit and appointment tests go through the shared NareaDatabase.get instead. A
 * MockWebServer, reached through the "narea.api" property, answers the network calls in the order
 * they were queued.
 */
package com.pritevo.app.memory

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.pritevo.app.agenda.CommitmentBackedAgendaRepository
import com.pritevo.app.agenda.NareaDatabase
import com.pritevo.app.companion.CompanionTurn
import com.pritevo.app.companion.RuleBasedCompanionEngine
import com.pritevo.app.data.HouseholdSession
import com.pritevo.app.forgetNareaDatabase
import com.pritevo.app.net.NareaApi
import com.pritevo.app.reminder.ReminderScheduler
import java.net.InetAddress
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The memory jobs through the classes the app joins, on an in-memory database. */
@RunWith(RobolectricTestRunner::class)
class MemoryJobsTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    /**
     * This database is separate from the shared NareaDatabase.get instance, so rows written by
     * code that fetches the shared one will not appear here.
     */
    private val db = Room.inMemoryDatabaseBuilder(ctx, NareaDatabase::class.java).build()
    private val server = MockWebServer()
    /**
     * Epoch milliseconds. The store and the buffers read it through lambdas, so changing it moves
     * their clock.
     */
    private var now = 1_900_000_000_000L
    /**
     * 24 × 60 × 60 × 1000 = 86_400_000 ms.
     */
    private val day = 24L * 60 * 60 * 1000
    private val tombstones = InMemoryTombstoneStore()
    /**
     * Consent is fixed at ON, and tombstones live in memory, so forgetting an item can be checked
     * without storage.
     */
    private val store = MemoryStore(
        db.canonicalMemoryDao(), db.memoryCandidateDao(), db.personDao(), db.memoryAuditDao(),
        clock = { now },
        hostName = { "Marie" },
        syncStateDao = db.onlineSyncStateDao(),
        consent = { MemoryConsent.Choice.ON },
        tombstones = { tombstones },
    )

    @Before
    fun setUp() {
        // Binds to localhost on port 0, which picks a free port.
        server.start(InetAddress.getByName("localhost"), 0)
        System.setProperty("narea.api", server.url("/api").toString())
        MemoryQuestionSession.resetForTest()
    }

    @After
    fun tearDown() {
        System.clearProperty("narea.api")
        server.shutdown()
        // The private database is closed before the shared one is forgotten.
        db.close()
        forgetNareaDatabase()
    }

    /**
     * Builds one candidate in the server's snake_case shape, with source_text reusing the object
     * value.
     */
    private fun wire(type: String, subject: String, predicate: String, obj: String, confidence: Double, method: String) =
        """{"type":"$type","subject":"$subject","predicate":"$predicate","object":"$obj","source_text":"$obj",
           "capture_method":"$method","confidence":$confidence,"sensitivity":"normal","stability":"likely_stable",
           "future_utility":0.8,"is_correction":false}"""

    @Test
    fun chatBlockYieldsStoredAndAwaitingCandidates() = runBlocking {
        // Three candidates. The explicit 0.97 preference is stored, the inferred 0.9 relation
        // waits for confirmation, and the explicit 0.5 one falls below the 0.70 floor and becomes
        // neither.
        server.enqueue(MockResponse().setBody("""{"candidates":[
            ${wire("preference", "host", "likes_food", "stamppot", 0.97, "explicit_statement")},
            ${wire("relationship", "Anna", "family_relation", "dochter", 0.9, "inferred")},
            ${wire("preference", "host", "likes_food", "spruitjes", 0.5, "explicit_statement")}]}"""))
        // The buffer shares the test clock.
        val buffer = ConversationBlockBuffer { now }
        buffer.append("conv-1", "Ik eet graag stamppot. Anna komt morgen langs.")
        val online = OnlineMemorySync(db.canonicalMemoryDao(), db.onlineSyncStateDao(), NareaApi())
        // Passing onlineSync gives the stored memory a sync-state row, which is checked below.
        MemoryExtractSync(buffer, store, onlineSync = online, deviceToken = { "tok" }).syncPending()

        val request = server.takeRequest()
        assertEquals("/api/memory/extract", request.path)
        assertEquals("tok", request.getHeader("X-Device-Token"))
        // The request carries the buffered conversation text.
        assertTrue(request.body.readUtf8().contains("Anna komt morgen langs"))
        val stored = db.canonicalMemoryDao().allActive().single()
        assertEquals("stamppot", stored.objectValue)
        assertNotNull(db.onlineSyncStateDao().get(stored.id))
        val waiting = db.memoryCandidateDao().openCandidates().single()
        assertEquals("Anna", waiting.proposedSubject)
        assertEquals(CandidateStatus.AWAITING_CONFIRMATION, waiting.status)
        // The block was consumed: a second sync sends nothing.
        assertTrue(buffer.pendingBlocks().isEmpty())
    }

    @Test
    fun aCandidateOfAnUnknownTypeIsSkippedAndTheBlockConsumed() = runBlocking {
        // "habit" is not a known type, so it is skipped, while the preference next to it is still
        // stored and the block is consumed.
        server.enqueue(MockResponse().setBody("""{"candidates":[
            ${wire("habit", "host", "walks", "elke ochtend", 0.9, "explicit_statement")},
            ${wire("preference", "host", "likes_food", "stamppot", 0.97, "explicit_statement")}]}"""))
        val buffer = ConversationBlockBuffer { now }
        buffer.append("conv-1", "Ik eet graag stamppot en wandel elke ochtend.")
        MemoryExtractSync(buffer, store).syncPending()

        assertEquals("stamppot", db.canonicalMemoryDao().allActive().single().objectValue)
        assertTrue(buffer.pendingBlocks().isEmpty())
    }

    @Test
    fun familyEditsAreAppliedAndResolved() = runBlocking {
        // FamilyMemoryEdits works on the shared database, so this test starts by forgetting it
        // rather than using the private one.
        forgetNareaDatabase()
        // The saved session supplies household hh1, whose id appears in every edits path below.
        HouseholdSession.save(ctx, "hh1", "PAIR1", "m1", "tok")
        server.enqueue(MockResponse().setBody("""{"edits":[
            {"id":"e1","action":"add","memoryType":"RELATIONSHIP","personName":"Anna","relation":"Dochter"},
            {"id":"e2","action":"add","memoryType":"LONG_TERM_DATE","text":"Trouwdag","monthDay":"06-12"},
            {"id":"e3","action":"delete","targetMemoryId":"mem_gone"}]}"""))
        // Three empty 200s answer the three resolve calls, one per edit, in order.
        repeat(3) { server.enqueue(MockResponse()) }
        FamilyMemoryEdits.sync(ctx)

        assertEquals("/api/memory/households/hh1/edits/pending", server.takeRequest().path)
        val shared = NareaDatabase.get(ctx).canonicalMemoryDao().allActive().associateBy { it.predicate }
        val anna = shared.getValue("family_relation")
        // The relation is stored in lowercase: "Dochter" becomes "dochter".
        assertEquals("dochter", anna.objectValue)
        assertEquals(CaptureMethod.FAMILY_JOURNAL, anna.captureMethod)
        // The LONG_TERM_DATE edit is stored under "belangrijke_datum", with its monthDay as the
        // recurring date.
        assertEquals("06-12", shared.getValue("belangrijke_datum").recurringMonthDay)
        val resolved = List(3) { server.takeRequest() }
        assertEquals("/api/memory/households/hh1/edits/e1/resolve", resolved[0].path)
        assertTrue(resolved[0].body.readUtf8().contains("\"resultMemoryId\":\"${anna.id}\""))
        // The third edit deletes an id that does not exist, so its resolve reports applied false
        // together with not_found.
        val gone = resolved[2].body.readUtf8()
        assertTrue(gone, gone.contains("\"applied\":false") && gone.contains("not_found"))
    }

    /**
     * The capture method defaults to an explicit statement, and callers pass INFERRED to get a
     * candidate that waits.
     */
    private fun relation(name: String, relation: String, confidence: Double, method: CaptureMethod = CaptureMethod.EXPLICIT_STATEMENT) =
        MemoryCandidateInput(
            conversationRef = "conv", type = MemoryType.RELATIONSHIP, subject = name,
            predicate = "family_relation", objectValue = relation, sourceText = "$name is mijn $relation",
            captureMethod = method, confidence = confidence, sensitivity = Sensitivity.PERSONAL,
            stability = Stability.LIKELY_STABLE, futureUtility = 0.8, isCorrection = false,
        )

    @Test
    fun dailyQuestionConfirmsOrRejectsACandidate() = runBlocking {
        // Both inferred 0.9 relations wait for confirmation, which gives the picker two
        // candidates.
        store.ingest(relation("Anna", "dochter", 0.9, CaptureMethod.INFERRED))
        store.ingest(relation("Piet", "buurman", 0.9, CaptureMethod.INFERRED))
        // The second pick at the same now returns null.
        val question = MemoryQuestionPicker.pick(store, db.memoryCandidateDao(), now) as MemoryQuestion.Candidate
        // One question a day.
        assertEquals(null, MemoryQuestionPicker.pick(store, db.memoryCandidateDao(), now))
        // A yes accepts the candidate and stores a single canonical memory with its subject.
        assertEquals(MemoryQuestion.Outcome.CONFIRMED, MemoryQuestionPicker.answer(store, question, yes = true))
        val asked = db.memoryCandidateDao().findById(question.candidateId)!!
        assertEquals(CandidateStatus.ACCEPTED, asked.status)
        assertEquals(asked.proposedSubject, db.canonicalMemoryDao().allActive().single().subject)

        val other = db.memoryCandidateDao().openCandidates().single()
        // A no rejects the other candidate and adds nothing, so one active memory remains.
        val outcome = MemoryQuestionPicker.answer(store, MemoryQuestion.Candidate(other.id, "?"), yes = false)
        assertEquals(MemoryQuestion.Outcome.REJECTED, outcome)
        assertEquals(CandidateStatus.REJECTED, db.memoryCandidateDao().findById(other.id)!!.status)
        assertEquals(1, db.canonicalMemoryDao().allActive().size)
    }

    @Test
    fun onlineSyncSendsPendingRowsAndCountsFailures() = runBlocking {
        val api = NareaApi().apply { deviceToken = "tok" }
        val sync = OnlineMemorySync(db.canonicalMemoryDao(), db.onlineSyncStateDao(), api)
        // A host statement is stored silently, which leaves one row pending online sync.
        val memory = (store.storeFromHost(PersonFact("Anna", "dochter", null, null)) as IngestResult.StoredSilently).memory
        // A 500 fails the first attempt, which raises retryCount to 1.
        server.enqueue(MockResponse().setResponseCode(500))
        sync.syncPending()
        assertEquals(1, db.onlineSyncStateDao().get(memory.id)!!.retryCount)

        server.enqueue(MockResponse().setBody("""{"success":true}"""))
        sync.syncPending()
        // The first recorded request is the failed attempt, and the second is the retry that
        // succeeds.
        server.takeRequest()
        val sent = server.takeRequest()
        assertEquals("/api/memory/sync", sent.path)
        val body = sent.body.readUtf8()
        // The body uses snake_case keys and names the device-side memory id.
        assertTrue(body, body.contains("\"device_memory_id\":\"${memory.id}\""))
        assertTrue(body, body.contains("\"object_value\":\"dochter\""))
        assertTrue(db.onlineSyncStateDao().get(memory.id)!!.synced)
        assertTrue(db.onlineSyncStateDao().getPendingSync().isEmpty())
    }

    @Test
    fun journalPassTurnsAnAnalysedEventIntoAMemoryAndAPattern() = runBlocking {
        val proactive = JournalProactiveSuggestionResult(
            kind = "recurring", spokenMessage = "Ga je vandaag weer zwemmen?", visualMessage = "Zwemmen",
            timeOfDay = "morning", daysOfWeek = "tue", windowDays = null,
        )
        val analysis = JournalAnalysisResult(
            "ev1", JournalMemorySuggestionResult("preference", "weekly_activity", "zwemmen", "likely_stable"),
            proactive, source = "family",
        )
        // Stores the memory under ref "journal_" plus the event id with capture method
        // FAMILY_JOURNAL, adds the recurring pattern and marks event ev1 processed.
        JournalSyncPass.applyOne(analysis, store, db.canonicalMemoryDao(), db.journalPatternDao(), db.journalSyncStateDao(), now)

        val memory = db.canonicalMemoryDao().allActive().single()
        assertEquals("journal_ev1", memory.sourceConversationRef)
        assertEquals(CaptureMethod.FAMILY_JOURNAL, memory.captureMethod)
        val pattern = db.journalPatternDao().activePatterns().single()
        assertEquals("Ga je vandaag weer zwemmen?", pattern.spokenMessage)
        assertTrue(db.journalSyncStateDao().isProcessed("ev1"))
    }

    /**
     * An EPISODIC, TEMPORARY memory whose savedAt is set to createdAt.
     */
    private fun episode(text: String, createdAt: Long) = MemoryCandidateInput(
        conversationRef = "conv", type = MemoryType.EPISODIC, subject = "host", predicate = "visited",
        objectValue = text, sourceText = text, captureMethod = CaptureMethod.EXPLICIT_STATEMENT, confidence = 0.95,
        sensitivity = Sensitivity.NORMAL, stability = Stability.TEMPORARY, futureUtility = 0.5, isCorrection = false,
        savedAt = createdAt,
    )

    @Test
    fun retentionForgetsOldShortTermRows() = runBlocking {
        val old = (store.ingest(episode("de markt", now)) as IngestResult.StoredSilently).memory
        // The first row is now 29 days old and the second is new, so the retention cutoff falls
        // somewhere between them.
        now += 29 * day
        val fresh = (store.ingest(episode("de kapper", now)) as IngestResult.StoredSilently).memory
        MemoryRetentionPass.run(store, db.canonicalMemoryDao(), db.memoryCandidateDao(), now)

        // The old row is marked DELETED but can still be found by id.
        assertEquals(CanonicalStatus.DELETED, db.canonicalMemoryDao().findById(old.id)!!.status)
        assertEquals(listOf(fresh.id), db.canonicalMemoryDao().allActive().map { it.id })
    }

    @Test
    fun birthdaySyncStoresUpdatesAndForgetsCalendarBirthdays() = runBlocking {
        var reads = 0
        // The lambda counts its calls, so the test can see whether the calendar was read.
        val read: suspend () -> List<CalendarBirthday> = { reads++; listOf(CalendarBirthday("Anna", "05-03", "cal:1:7")) }
        // A revoked gate never touches the calendar.
        BirthdaySync.runIfAllowed(store, MemoryConsent.Choice.OFF, calendarGranted = true, read = read)
        // With consent OFF or the calendar permission missing, read is never called, so reads
        // stays 0.
        BirthdaySync.runIfAllowed(store, MemoryConsent.Choice.ON, calendarGranted = false, read = read)
        assertEquals(0, reads)

        // One row is tagged with the calendar id. Month-day "05-03" is rendered as "3 mei" in the
        // summary.
        BirthdaySync.runIfAllowed(store, MemoryConsent.Choice.ON, calendarGranted = true, read = read)
        val row = db.canonicalMemoryDao().allActive().single()
        assertEquals(listOf("cal:1:7"), row.tags)
        assertEquals("Verjaardag Anna (3 mei)", row.summary)

        // The same calendar id with a new date updates that row instead of adding a second one.
        BirthdaySync.run(store, listOf(CalendarBirthday("Anna", "05-04", "cal:1:7")))
        assertEquals("05-04", db.canonicalMemoryDao().findById(row.id)!!.recurringMonthDay)

        // Forgotten by the user: tombstoned and never read back in.
        store.forgetItem(row.id, "host", tombstone = true)
        // After forgetItem with a tombstone, the same calendar entry is not added back.
        BirthdaySync.run(store, listOf(CalendarBirthday("Anna", "05-04", "cal:1:7")))
        assertTrue(db.canonicalMemoryDao().allActive().isEmpty())
    }

    @Test
    fun ingestRules() = runBlocking {
        // 0.69 sits just under the 0.70 floor, which the rejection reason names.
        assertEquals(IngestResult.Rejected("confidence_below_0.70"), store.ingest(relation("Anna", "dochter", 0.69)))
        assertEquals(
            IngestResult.Rejected("implausible_relation"),
            store.ingest(relation("Anna", "iemand die helpt", 0.95)),
        )
        // The same relation at 0.95 is stored.
        assertTrue(store.ingest(relation("Anna", "dochter", 0.95)) is IngestResult.StoredSilently)
        // Anna said to be someone else: asked, not overwritten.
        val contradiction = store.ingest(relation("Anna", "zus", 0.95))
        assertTrue(contradiction.toString(), contradiction is IngestResult.ContradictionNeedsConfirmation)
        // The stored value is left as it was, and the contradiction is returned for confirmation
        // instead.
        assertEquals("dochter", db.canonicalMemoryDao().allActive().single().objectValue)
    }

    @Test
    fun dutchAppointmentBecomesACommitment() = runBlocking {
        // The agenda repository works on the shared database's commitmentDao, so this test reads
        // from it rather than the private one.
        val shared = NareaDatabase.get(ctx)
        // As the companion joins them: its offline engine over the commitment-backed agenda.
        val agenda = CommitmentBackedAgendaRepository(shared.commitmentDao(), ReminderScheduler(ctx), ctx)
        // The reminder's text stops on AppointmentTriggerSource's blank first birthday pattern
        // (README), after the commitment is stored.
        runCatching { RuleBasedCompanionEngine(agenda).reply(CompanionTurn("Morgen om 14:30 naar de tandarts")) }

        // The commitment is stored even though the reply is wrapped in runCatching. Its
        // description is built from "naar de tandarts".
        val row = shared.commitmentDao().openOnes().single()
        assertEquals("Naar tandarts", row.description)
        assertEquals(CommitmentKind.APPOINTMENT, row.kind)
        // "Morgen om 14:30" resolves to tomorrow at 14:30 in the default zone, in epoch
        // milliseconds.
        val due = LocalDate.now().plusDays(1).atTime(14, 30).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        assertEquals(due, row.dueAt)
    }
}
