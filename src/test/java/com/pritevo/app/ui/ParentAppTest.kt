/*
 * Starts MainActivity in the parent role against a mock server and drives whole user flows through
 * the compose UI: the onboarding gates, chat, medication, settings and the family circle, steps,
 * SOS, groceries, the shield card and memories. A single dispatcher records every request in a
 * thread-safe list and answers by path, and two volatile fields let a test change what the server
 * returns while it runs. Setup clears the database, the view-model factory and WorkManager, then
 * sets the API property and the parent role; teardown waits for process locks and releases the
 * static speech and microphone owners. Timed flows move the main looper's clock forward instead of
 * waiting in real time.
 */
package com.pritevo.app.ui

import android.content.Context
import android.Manifest
import android.content.pm.PackageManager
import android.os.Looper
import com.pritevo.app.awaitProcessLocks
import com.pritevo.app.forgetViewModelFactory
import java.time.Duration
import com.pritevo.app.memory.CanonicalMemory
import com.pritevo.app.memory.CanonicalStatus
import com.pritevo.app.memory.CaptureMethod
import com.pritevo.app.memory.ConfirmationLevel
import com.pritevo.app.memory.MemoryType
import com.pritevo.app.memory.Sensitivity
import com.pritevo.app.shield.watch.Protection
import com.pritevo.app.shield.watch.ProtectionWatch
import androidx.compose.ui.test.assertIsDisplayed
import androidx.work.impl.WorkManagerImpl
import com.pritevo.app.companion.CompanionIdentity
import com.pritevo.app.data.HealthConsent
import com.pritevo.app.data.Profile
import com.pritevo.app.grocery.GroceryItem
import com.pritevo.app.grocery.GroceryList
import com.pritevo.app.health.StepDayStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import androidx.compose.ui.test.onNodeWithContentDescription
import com.pritevo.app.agenda.NareaDatabase
import com.pritevo.app.data.HouseholdSession
import com.pritevo.app.medication.Medication
import kotlinx.coroutines.runBlocking
import java.time.LocalDate
import org.robolectric.Shadows.shadowOf
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.pritevo.app.R
import com.pritevo.app.forgetNareaDatabase
import com.pritevo.app.locale.HostStrings
import com.pritevo.app.locale.LocalePreferences
import com.pritevo.app.proactive.MedicationIntakeAnswer
import com.pritevo.app.proactive.WakeResponse
import com.pritevo.app.role.Role
import com.pritevo.app.role.RolePreferences
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import androidx.work.testing.WorkManagerTestInitHelper
import com.pritevo.app.voice.MicrophoneArbiter
import com.pritevo.app.voice.TtsArbiter
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CopyOnWriteArrayList

/** The parent's app as MainActivity starts it for the parent role, against a test server. */
@RunWith(RobolectricTestRunner::class)
class ParentAppTest {
    /**
     * The rule is empty because each test starts its own activity through ActivityScenario.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val ctx: Context get() = ApplicationProvider.getApplicationContext()
    private val server = MockWebServer()
    /**
     * Filled on the server's dispatch thread and read by the test thread, hence a copy-on-write
     * list.
     */
    private val requests = CopyOnWriteArrayList<RecordedRequest>()
    /** The family members the server's circle holds besides the parent. */
    @Volatile private var family = """{"id":"m2","householdId":"hh1","role":"family","name":"Peter","relationship":null}"""
    /**
     * Read on the dispatch thread; when true, the grocery-list route answers 500.
     */
    @Volatile private var groceryListRefused = false

    @Before
    fun start() {
        // A fresh database and view-model factory for each test, so no state carries over from
        // earlier tests.
        forgetNareaDatabase()
        forgetViewModelFactory()
        // Robolectric runs no androidx.startup provider: WorkManager is started here.
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests += request
                val path = request.path.orEmpty()
                return when {
                    // This streaming route must come before the plain chat prefix below, which
                    // would also match it. It sends a single server-sent event of type done that
                    // carries the reply.
                    path.startsWith("/api/companion/chat?stream=1") -> MockResponse()
                        .setHeader("Content-Type", "text/event-stream")
                        .setBody("data: {\"type\":\"done\",\"reply\":\"Good to hear from you.\"}\n\n")
                    path.startsWith("/api/companion/chat") -> MockResponse().setBody("""{"reply":"Good to hear from you."}""")
                    // Creates household hh1 with pairing code KX42PQ, which the settings test
                    // waits to see.
                    path == "/api/households" && request.method == "POST" -> MockResponse().setBody(
                        """{"household":{"id":"hh1","parentName":"Anna","pairingCode":"KX42PQ"},"parent":{"id":"p1"},"deviceToken":"tok"}""",
                    )
                    path == "/api/households/hh1/sos" -> MockResponse().setBody("""{"request":{"id":"r1","householdId":"hh1","kind":"sos"}}""")
                    // The family field is read on each request, so a member added during a test
                    // shows up the next time the circle is read.
                    path == "/api/households/hh1/circle" -> MockResponse().setBody(
                        """{"household":{"id":"hh1","parentName":"Anna","pairingCode":"KX42PQ"},"members":[""" +
                            """{"id":"p1","householdId":"hh1","role":"parent","name":"Anna"},$family]}""",
                    )
                    path == "/api/ai/preferences?userId=p1" -> MockResponse().setBody(
                        """{"preferences":{"formOfAddress":"je","responseLength":"short","speechRate":"slow","confirmationStyle":"brief"}}""",
                    )
                    // Checked before the route that succeeds, so a refused list gets 500.
                    path == "/api/households/hh1/grocery-list" && groceryListRefused -> MockResponse().setResponseCode(500)
                    path == "/api/households/hh1/grocery-list" -> MockResponse().setBody(
                        """{"listId":"gl1","householdId":"hh1","memberId":"m2","items":["Milk"],"sentAt":1}""",
                    )
                    path == "/api/households/hh1/shield-status" -> MockResponse().setBody("{}")
                    else -> MockResponse().setResponseCode(404)
                }
            }
        }
        server.start()
        System.setProperty("narea.api", server.url("/api").toString())
        RolePreferences.set(ctx, Role.PARENT)
    }

    @After
    fun stop() {
        // Waits for held process locks before teardown clears the database and the WorkManager
        // delegate.
        awaitProcessLocks()
        WorkManagerImpl.setDelegate(null)
        forgetChat()
        // A line cut off by the test's end leaves the speech and microphone owners (static) held.
        TtsArbiter.reset()
        MicrophoneArbiter.reset()
        System.clearProperty("narea.api")
        server.shutdown()
        forgetNareaDatabase()
    }

    /**
     * A node found by the resolved text of a string resource.
     */
    private fun text(id: Int) = compose.onNodeWithText(ctx.getString(id))

    /**
     * A tab is told apart from other text with the same label by its click action.
     */
    private fun tab(id: Int) = compose.onNode(hasText(ctx.getString(id)) and hasClickAction())

    /**
     * Unlike the assertions, this returns false when the text is missing.
     */
    private fun shown(id: Int) = compose.onAllNodesWithText(ctx.getString(id)).fetchSemanticsNodes().isNotEmpty()

    /** Moves the main looper's clock on (the view models' delays and timeouts run on it) until [done]. */
    private fun runClockUntil(done: () -> Boolean) = compose.waitUntil(20_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
        done()
    }

    /**
     * Settings can only be opened from the home screen, so this waits for the chat input first.
     */
    private fun openSettings() {
        waitFor(R.string.main_chat_input_placeholder)
        compose.onNodeWithContentDescription(ctx.getString(R.string.main_header_settings_desc)).performClick()
        waitFor(R.string.settings_name_section_title)
    }

    /**
     * Formats the string with args, then waits up to 10 seconds for the text to appear.
     */
    private fun waitFor(id: Int, vararg args: Any) {
        val t = ctx.getString(id, *args)
        compose.waitUntil(10_000) { compose.onAllNodesWithText(t).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun firstStartRunsTheGatesToTheHome() {
        ActivityScenario.launch(MainActivity::class.java).use {
            // Name entry is the first gate, and its text field is the only editable node on
            // screen.
            compose.onNode(hasSetTextAction()).performTextInput("Anna")
            text(R.string.main_name_entry_continue_button).performClick()
            // The companion name field is cleared and a new name typed in.
            compose.onNode(hasSetTextAction()).performTextReplacement("Sofie")
            text(R.string.companion_name_continue).performClick()
            // Continuing once leads to the voice choice, which needs a second continue.
            waitFor(R.string.companion_name_other_voice)
            text(R.string.companion_name_continue).performClick()
            text(R.string.health_consent_yes).performClick()
            text(R.string.main_permissions_continue_button).performScrollTo().performClick()
            text(R.string.main_voice_enrollment_skip_button).performClick()
            // The home greets the host by name on the first day.
            waitFor(R.string.companion_welcome_named, "Anna")
            text(R.string.main_chat_input_placeholder).assertIsDisplayed()
            // The age buttons follow a welcome that asks what the morning's first welcome asks.
            compose.onNodeWithText("50-64").assertExists()
            // The morning welcome is formatted with an empty argument and cut after its first "!
            // ". The named welcome must end with that same question.
            val ask = ctx.getString(R.string.companion_morning_welcome_interview, "").substringAfter("! ")
            assertTrue(ctx.getString(R.string.companion_welcome_named, "Anna").endsWith(ask))
        }
        // Each gate saved its answer: the host's name, the companion's name and the consent.
        assertEquals("Anna", Profile.name(ctx))
        assertEquals("Sofie", CompanionIdentity.name(ctx))
        assertTrue(HealthConsent.answeredYes(ctx))
    }

    /** The gates passed before: the host named, the companion chosen, consent given. */
    private fun onboarded() = passParentGates(ctx)

    /** Onboarded and in a family circle, as the household the server knows. */
    private fun connected() {
        onboarded()
        // The same household, member and token that the server's routes expect.
        HouseholdSession.save(ctx, "hh1", "KX42PQ", memberId = "p1", deviceToken = "tok")
    }

    @Test
    fun aTypedMessageGetsTheCompanionsReply() {
        onboarded()
        goOnline(ctx)
        ActivityScenario.launch(MainActivity::class.java).use {
            waitFor(R.string.main_chat_input_placeholder)
            compose.onNode(hasSetTextAction()).performTextInput("I made soup for lunch.")
            text(R.string.main_chat_send_button).performClick()
            compose.waitUntil(10_000) { compose.onAllNodesWithText("Good to hear from you.").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("I made soup for lunch.").assertExists()
        }
        // The first chat request, streaming or not, carries the typed message in its body.
        val chat = requests.first { it.path.orEmpty().startsWith("/api/companion/chat") }
        assertTrue(chat.body.readUtf8().contains("I made soup for lunch."))
    }

    @Test
    fun eachLanguagesCommandsTabNamesPhrasesTheDeviceRecognises() {
        onboarded()
        // The phrases of [say] in each language the settings offer, without the tab's quotes.
        fun phrases(say: Int) = LocalePreferences.SUPPORTED.map { HostStrings.get(ctx, say, it).removeSurrounding("\"") }
        // Returns the phrases the recogniser misses, so an empty list means every language is
        // recognised.
        fun missed(say: Int, recognises: (String) -> Boolean) = phrases(say).filterNot(recognises)
        val none = emptyList<String>()
        assertEquals(none, missed(R.string.command_talk_open_say, ::detectsConversationIntent))
        assertEquals(none, missed(R.string.command_talk_stop_say, ::detectsStopIntent))
        assertEquals(none, missed(R.string.command_agenda_today_say, ::detectsDayOverviewIntent))
        assertEquals(none, missed(R.string.command_agenda_check_say, ::detectsDayOverviewIntent))
        assertEquals(none, missed(R.string.command_meds_taken_say, MedicationIntakeAnswer::isTaken))
        // Answering the morning wake-up: up, and left in peace.
        assertEquals(none, missed(R.string.command_agenda_dnd_say) {
            // The phrase must both read as awake and ask for quiet.
            WakeResponse.parse(it) == WakeResponse.Awake && WakeResponse.asksForQuiet(it)
        })
        // The chat's own answers, given before the companion is asked.
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            waitFor(R.string.main_chat_input_placeholder)
            lateinit var vm: CompanionViewModel
            scenario.onActivity { vm = ViewModelProvider(it)[CompanionViewModel::class.java] }
            // Sends each distinct phrase and moves the clock on until the last message is the
            // reply. Duplicate replies are dropped, so all languages must give one and the same
            // answer.
            fun answers(say: Int) = phrases(say).distinct().map { said ->
                vm.send(said)
                runClockUntil { !vm.messages.last().fromUser }
                vm.messages.last().text
            }.distinct()
            assertEquals(listOf(ctx.getString(R.string.companion_identity_answer)), answers(R.string.command_talk_who_say))
            // The grocery list is empty, so reading it and sending it give the same answer.
            val noList = listOf(ctx.getString(R.string.companion_grocery_list_empty_new))
            assertEquals(noList, answers(R.string.command_groc_read_say))
            assertEquals(noList, answers(R.string.command_groc_send_say))
            // Not in a family circle: the SOS stops there.
            for (said in phrases(R.string.command_safe_sos_say)) {
                vm.send(said)
                assertEquals(said, SosState.NotConnected, vm.sosState)
                vm.dismissSos()
            }
        }
    }

    @Test
    fun aDoseMarkedTakenShowsAsTakenAndUndoRevertsIt() {
        onboarded()
        // The dose is due at 00:00 and started yesterday, so it is already due today.
        val today = LocalDate.now()
        runBlocking {
            NareaDatabase.get(ctx).healthDao().insertMedication(
                Medication(name = "Metformin", dosage = "500 mg", timeOfDay = "00:00", frequency = "daily",
                    instructions = "", color = "", iconName = "", startDate = today.minusDays(1), endDate = null),
            )
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            waitFor(R.string.main_health_medication_taken_button)
            compose.onNodeWithText("Metformin").assertIsDisplayed()
            text(R.string.main_health_medication_taken_button).performClick()
            // Marking the dose shows the pending note and an undo button.
            waitFor(R.string.main_health_medication_pending_note)
            text(R.string.main_health_medication_undo_button).performClick()
            waitFor(R.string.main_health_medication_taken_button)
            text(R.string.main_health_medication_pending_note).assertDoesNotExist()
        }
        // Undo removed today's intake from the database, and not only from the screen.
        assertTrue(runBlocking { NareaDatabase.get(ctx).healthDao().getTakenMedicationIds(today) }.isEmpty())
    }

    @Test
    fun settingsKeepTheNameAndConnectTheFamilyWithACode() {
        onboarded()
        ActivityScenario.launch(MainActivity::class.java).use {
            openSettings()
            // Without a household the AI preferences are set on the phone.
            text(R.string.settings_ai_prefs_address_formal).performScrollTo()
            compose.onNode(hasSetTextAction() and hasText("Anna")).performTextReplacement("Maria")
            tab(R.string.settings_tab_circle).performScrollTo().performClick()
            // This posts the household creation, and the pairing code that comes back shows on
            // screen.
            text(R.string.settings_family_connect_button).performScrollTo().performClick()
            compose.waitUntil(10_000) { compose.onAllNodesWithText("KX42PQ").fetchSemanticsNodes().isNotEmpty() }
            tab(R.string.settings_tab_commands).performScrollTo().performClick()
            waitFor(R.string.commands_intro)
            tab(R.string.settings_tab_memory).performScrollTo().performClick()
            tab(R.string.settings_tab_narea).performScrollTo().performClick()
            // The new name is still there after moving between the tabs.
            compose.onNode(hasSetTextAction() and hasText("Maria")).assertExists()
            // Connected: the member's AI preferences are read from the server.
            compose.waitUntil(10_000) { requests.any { it.path == "/api/ai/preferences?userId=p1" } }
        }
        assertEquals("Maria", Profile.name(ctx))
        assertEquals("hh1", HouseholdSession.householdId(ctx))
        // The creation request carries the new name.
        val create = requests.first { it.path == "/api/households" }
        assertTrue(create.body.readUtf8().contains("Maria"))
    }

    @Test
    fun theCircleTabReadsTheCircleAgain() {
        connected()
        ActivityScenario.launch(MainActivity::class.java).use {
            openSettings()
            tab(R.string.settings_tab_circle).performScrollTo().performClick()
            compose.waitUntil(10_000) { compose.onAllNodesWithText("Peter").fetchSemanticsNodes().isNotEmpty() }
            // Lotte joins while the settings are open.
            family += """,{"id":"m3","householdId":"hh1","role":"family","name":"Lotte","relationship":null}"""
            tab(R.string.settings_tab_commands).performScrollTo().performClick()
            // Leaving the circle tab and coming back is what triggers the second read.
            tab(R.string.settings_tab_circle).performScrollTo().performClick()
            compose.waitUntil(10_000) { compose.onAllNodesWithText("Lotte").fetchSemanticsNodes().isNotEmpty() }
        }
    }

    @Test
    fun theStepsCountedShowOnTheHome() {
        onboarded()
        val steps = ctx.getSharedPreferences("steps", Context.MODE_PRIVATE)
        // Two counts on the same day: the home shows 3_200 - 1_000 = 2_200, so the first count
        // serves as the day's baseline.
        StepDayStore.apply(steps, 1_000, LocalDate.now())
        StepDayStore.apply(steps, 3_200, LocalDate.now())
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitUntil(10_000) { compose.onAllNodesWithText("2200").fetchSemanticsNodes().isNotEmpty() }
        }
    }

    @Test
    fun sosCountsDownAndSendsTheAlert() {
        connected()
        ActivityScenario.launch(MainActivity::class.java).use {
            waitFor(R.string.main_chat_input_placeholder)
            text(R.string.main_header_sos_label).performClick()
            // Nothing is said while it listens for a message: after the wait the countdown runs.
            runClockUntil { shown(R.string.main_sos_confirming_title) }
            // Nothing has gone out while the countdown runs.
            assertTrue(requests.none { it.path.orEmpty().endsWith("/sos") })
            runClockUntil { shown(R.string.main_sos_sent_title) }
        }
        // Exactly one SOS request.
        val sos = requests.single { it.path == "/api/households/hh1/sos" }
        // The standard help message, as nothing was said.
        assertTrue(Regex("\"message\":\"[^\"]+\"").containsMatchIn(sos.body.readUtf8()))
    }

    @Test
    fun sosStoppedDuringTheCountdownSendsNothing() {
        connected()
        ActivityScenario.launch(MainActivity::class.java).use {
            waitFor(R.string.main_chat_input_placeholder)
            text(R.string.main_header_sos_label).performClick()
            runClockUntil { shown(R.string.main_sos_confirming_title) }
            // Stops the countdown before it ends.
            text(R.string.main_sos_stop_button).performClick()
            runClockUntil { !shown(R.string.main_sos_confirming_title) }
            // Well past the end of the countdown: the overlay is gone and nothing went out.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
            compose.waitForIdle()
            text(R.string.main_sos_sending_body).assertDoesNotExist()
            text(R.string.main_sos_sent_title).assertDoesNotExist()
        }
        assertTrue(requests.none { it.path.orEmpty().endsWith("/sos") })
    }

    @Test
    fun aGroceryItemAddedIsSentToAFamilyMember() {
        connected()
        ActivityScenario.launch(MainActivity::class.java).use {
            waitFor(R.string.main_chat_input_placeholder)
            compose.onNodeWithContentDescription(ctx.getString(R.string.grocery_button_desc)).performClick()
            waitFor(R.string.grocery_add_button)
            // The first editable field is the item input.
            compose.onAllNodes(hasSetTextAction())[0].performTextInput("Milk")
            text(R.string.grocery_add_button).performClick()
            // Milk now shows as a list entry rather than as the text typed into the field.
            compose.waitUntil(10_000) { compose.onAllNodes(hasText("Milk", substring = true) and !hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
            // Matched by substring because the button's label includes more than the resource
            // text.
            compose.onNode(hasText(ctx.getString(R.string.grocery_send_to_family), substring = true) and hasClickAction())
                .performClick()
            // The members to choose from come from the server's circle.
            compose.waitUntil(10_000) { compose.onAllNodesWithText("Peter").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("Peter").performClick()
            runClockUntil { shown(R.string.grocery_send_success_title) }
        }
        // Exactly one send, naming member m2 and the item.
        val send = requests.single { it.path == "/api/households/hh1/grocery-list" }.body.readUtf8()
        assertTrue(send.contains("\"m2\"") && send.contains("Milk"))
        val list = runBlocking { NareaDatabase.get(ctx).groceryDao().getActiveList() }!!
        // The active list records the member it was sent to.
        assertEquals("m2", list.sentToMemberId)
    }

    @Test
    fun aGroceryListNoMemberReceivedIsNotToldAsSent() {
        connected()
        groceryListRefused = true
        val dao = NareaDatabase.get(ctx).groceryDao()
        // The list and its item are inserted directly, so the request comes from chat and not from
        // the grocery screen.
        runBlocking { dao.insertItem(GroceryItem(listId = dao.insertList(GroceryList()).toInt(), name = "Milk")) }
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            waitFor(R.string.main_chat_input_placeholder)
            lateinit var vm: CompanionViewModel
            scenario.onActivity { vm = ViewModelProvider(it)[CompanionViewModel::class.java] }
            vm.send("Stuur de boodschappenlijst naar mijn familie.")
            // The server refused the send, so chat reports a failure instead of saying the list
            // was sent.
            waitFor(R.string.companion_family_message_failed)
            text(R.string.companion_grocery_sent).assertDoesNotExist()
        }
        // The list stays marked as not sent to the family.
        assertEquals(false, runBlocking { dao.getActiveList() }!!.sentToFamily)
    }

    @Test
    fun aProtectionGrantedOnItsShieldCardIsKept() {
        connected()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            openSettings()
            tab(R.string.settings_tab_shield).performScrollTo().performClick()
            text(R.string.settings_calling_grant_button).performScrollTo().performClick()
            // The person allows the contacts in the system's dialog.
            scenario.onActivity { a ->
                val asked = shadowOf(a).lastRequestedPermission
                assertTrue(Manifest.permission.READ_CONTACTS in asked.requestedPermissions)
                shadowOf(a.application).grantPermissions(Manifest.permission.READ_CONTACTS)
                // The result is delivered by hand as granted, the way the system would after the
                // person allows it.
                a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
            }
            waitFor(R.string.settings_calling_active_text)
            compose.waitUntil(10_000) {
                // clone() reads a copy of the body, so the recorded buffer is not used up for
                // later reads.
                requests.any { it.path == "/api/households/hh1/shield-status" && it.body.clone().readUtf8().contains("\"contacts\":\"on\"") }
            }
        }
        // The watch's stored state records that contacts were on at some point.
        assertTrue(Protection.CONTACTS in ProtectionWatch.load(ctx.getSharedPreferences("protection_watch", Context.MODE_PRIVATE)).everOn)
    }

    @Test
    fun aMemoryDeletedInTheMemoryTabIsGone() {
        onboarded()
        val now = System.currentTimeMillis()
        // A confirmed, active memory whose summary the memory tab will show.
        val memory = CanonicalMemory(
            id = "mem1", type = MemoryType.PREFERENCE, namespace = "personal.preferences", subject = "Anna",
            predicate = "likes", objectValue = "gardening", summary = "Anna likes gardening", sourceConversationRef = null, sourceTextHash = "h1",
            captureMethod = CaptureMethod.EXPLICIT_STATEMENT, confidence = 0.9, sensitivity = Sensitivity.NORMAL,
            confirmationLevel = ConfirmationLevel.C3, validFrom = now, lastConfirmedAt = now,
            status = CanonicalStatus.ACTIVE, createdAt = now, updatedAt = now,
        )
        val dao = NareaDatabase.get(ctx).canonicalMemoryDao()
        runBlocking { dao.insert(memory) }
        ActivityScenario.launch(MainActivity::class.java).use {
            openSettings()
            tab(R.string.settings_tab_memory).performScrollTo().performClick()
            compose.waitUntil(10_000) { compose.onAllNodesWithText("Anna likes gardening").fetchSemanticsNodes().isNotEmpty() }
            // The delete button is found by its content description, and the dialog that follows
            // must be confirmed.
            compose.onNodeWithContentDescription(ctx.getString(R.string.memory_delete_button)).performScrollTo().performClick()
            text(R.string.memory_delete_dialog_confirm).performClick()
            compose.waitUntil(10_000) { compose.onAllNodesWithText("Anna likes gardening").fetchSemanticsNodes().isEmpty() }
        }
        // The memory is gone from the database and not only from the screen.
        assertTrue(runBlocking { dao.allNonDeleted() }.none { it.id == "mem1" })
    }
}
