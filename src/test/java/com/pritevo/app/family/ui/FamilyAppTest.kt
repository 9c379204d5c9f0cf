/*
 * Drives the whole app through MainActivity under Robolectric, and a FamilyBackend instance
 * answers every network call. The backend is started before each test and stopped after it. Most
 * tests go through home(), which saves a linked session, marks the home confirmation as asked,
 * installs the standard household routes and launches the activity; the others set up the session
 * or routes themselves. Each test waits on visible text or on recorded backend calls, acts through
 * Compose semantics, and then checks request bodies, headers and saved session state. Order in
 * setUp matters: the view-model factory is forgotten and the server address is published before
 * any screen is created.
 */
package com.pritevo.app.family.ui

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.pritevo.app.R
import com.pritevo.app.family.data.FamilySession
import com.pritevo.app.family.data.HomeConfirmationOnboarding
import com.pritevo.app.family.push.PushEvents
import com.pritevo.app.forgetViewModelFactory
import com.pritevo.app.role.Role
import com.pritevo.app.role.RolePreferences
import com.pritevo.app.ui.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The family and caregiver app from the program's start, against a test server. The screen is
 * tall but keeps Robolectric's default width: with a width qualifier above 320dp, a dialog holding
 * a text field relayouts its window without end and Compose never idles (robolectric#8460).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1800dp")
class FamilyAppTest {
    /**
     * An empty rule hosts no content of its own and attaches to whatever the launched
     * ActivityScenario shows, so each test can choose its session and intent before launching.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * A getter, so every use reads the application context of the current Robolectric run instead
     * of one captured when the instance was built.
     */
    private val ctx: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * JUnit builds a new test instance for each test, so routes and recorded calls never carry
     * over from one test to the next.
     */
    private val backend = FamilyBackend()

    @Before
    fun setUp() {
        // Cleared first so that view models built in an earlier test, bound to an earlier server
        // or session, are not reused.
        forgetViewModelFactory()
        // Has to come before any launch, because start() publishes the server URL in the system
        // property that the app reads for its API base.
        backend.start()
        // Family is the default role here; the caregiver tests overwrite it before they launch.
        RolePreferences.set(ctx, Role.FAMILY)
    }

    @After
    fun tearDown() = backend.stop()

    /**
     * Resolves through the app's own resources, so the expected text follows the strings the
     * screens use; format arguments fill placeholders, for example the parent's name in a title.
     */
    private fun s(id: Int, vararg args: Any) = ctx.getString(id, *args)

    /**
     * Polls the semantics tree for up to 30 seconds until some node carries exactly this text, and
     * fails the test on timeout.
     */
    private fun waitFor(text: String) =
        compose.waitUntil(30_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Waits on the app's side effect instead of the UI: passes once the backend has recorded at
     * least one request with this method and path.
     */
    private fun waitForCall(method: String, path: String) =
        compose.waitUntil(30_000) { backend.calls(method, path).isNotEmpty() }

    /**
     * onNodeWithText needs exactly one match, so the click fails if the text is missing or appears
     * twice.
     */
    private fun click(id: Int) = compose.onNodeWithText(s(id)).performClick()

    /** Fills the field labelled [label] through its SetText action. */
    private fun field(label: Int, text: String) {
        // Requiring the SetText action keeps a plain label with the same words from matching; only
        // the editable node qualifies.
        val field = hasSetTextAction() and hasText(s(label))
        // The field often belongs to a dialog or screen that is still appearing after the previous
        // click, so this waits for it first.
        compose.waitUntil(30_000) { compose.onAllNodes(field).fetchSemanticsNodes().isNotEmpty() }
        // Replaces the field's whole value through the semantics action instead of typing; the
        // lambda receives the action and invokes it with the new text.
        compose.onNode(field).performSemanticsAction(SemanticsActions.SetText) { it(AnnotatedString(text)) }
    }

    /** A phone already linked to hh1, the home confirmation asked, on the family home. */
    private fun home(intent: Intent? = null, block: () -> Unit) {
        // A saved session before launch makes the app open on the family home instead of pairing:
        // member m1 of hh1, device token tok-1, role child.
        FamilySession.save(ctx, "m1", "hh1", "Oma Els", "tok-1", "child")
        // The pairing test shows this question standing between pairing and the home, so it is
        // marked as asked to reach the home directly.
        HomeConfirmationOnboarding.setAsked(ctx)
        // Routes live in a concurrent map that is read per request, so a test may still add or
        // replace routes inside its block, after launch.
        backend.household()
        // Without an intent the default launch is used; a given intent carries extras such as a
        // guide or an SOS deep link.
        val scenario = if (intent == null) ActivityScenario.launch(MainActivity::class.java)
        else ActivityScenario.launch<MainActivity>(intent)
        // use closes the scenario after the block, even if it throws, so a test that calls home()
        // twice gets two separate launches.
        scenario.use { block() }
    }

    /**
     * Some tabs are reached only through the More entry, so the second click needs the first one
     * to have opened it.
     */
    private fun openMore(tab: Int) {
        click(R.string.family_tab_more)
        click(tab)
    }

    @Test
    fun pairingWithACodeLinksThisPhoneAndOpensTheHome() {
        // Routes are installed but no session is saved, so the app starts on the pairing screen.
        backend.household()
        // The answer carries a new token, tok-new, that differs from tok-1, so the final header
        // check shows whether the app switched to it.
        backend.on("POST", "/pairing/redeem", """{"household":{"id":"hh1","parentName":"Oma Els"},
            "member":{"id":"m1","householdId":"hh1","role":"child","name":"Sanne"},"members":[],"deviceToken":"tok-new"}""")
        ActivityScenario.launch(MainActivity::class.java).use {
            waitFor(s(R.string.family_pairing_title_family))
            field(R.string.family_pairing_label_name, "Sanne")
            field(R.string.family_pairing_label_relationship, "daughter")
            field(R.string.family_pairing_label_code_family, "abc123")
            // After the code is redeemed the app passes through permissions and the
            // home-confirmation question before it reaches the home.
            click(R.string.family_pairing_button_family)
            waitFor(s(R.string.family_permissions_title))
            click(R.string.family_permissions_continue)
            click(R.string.family_confirmhome_skip)
            waitFor(s(R.string.family_soscard_title, "Oma Els"))
            // A push in the launch that paired reloads the home.
            val loads = backend.calls("GET", "/households/hh1/circle").size
            // Counting the loads before the emit means that only a load started after the push can
            // satisfy the wait below.
            PushEvents.emit()
            compose.waitUntil(30_000) { backend.calls("GET", "/households/hh1/circle").size > loads }
        }
        // single() fails unless the app redeemed exactly once.
        val body = backend.calls("POST", "/pairing/redeem").single().body.readUtf8()
        // The code was entered as abc123 and must arrive uppercased as ABC123; the body doubles as
        // the assertion message.
        assertTrue(body, "\"ABC123\"" in body && "\"Sanne\"" in body)
        assertEquals("hh1", FamilySession.householdId(ctx))
        assertEquals("tok-new", FamilySession.deviceToken(ctx))
        // last() picks the most recent circle load, the one after the push, which must send the
        // new token.
        assertEquals("tok-new", backend.calls("GET", "/households/hh1/circle").last().getHeader("X-Device-Token"))
    }

    @Test
    fun statusShowsTheOpenSosAndTellsTheParentItWasSeen() = home {
        // Text of the open SOS seeded as r1.
        waitFor("Ik ben gevallen")
        // Opening the home with an open SOS makes the app report it as seen; the body must name
        // this member, m1.
        waitForCall("POST", "/requests/r1/seen")
        assertTrue(backend.calls("POST", "/requests/r1/seen").single().body.readUtf8().contains("m1"))
    }

    @Test
    fun requestsTabAnswersAScamQuestion() = home {
        waitFor("Ik ben gevallen")
        // r2 is the pending scam question; answering it posts a scam verdict together with the
        // responding member.
        click(R.string.family_tab_requests)
        waitFor(s(R.string.family_requestcard_button_scam))
        click(R.string.family_requestcard_button_scam)
        waitForCall("POST", "/requests/r2/respond")
        val body = backend.calls("POST", "/requests/r2/respond").single().body.readUtf8()
        assertTrue(body, "\"scam\"" in body && "\"m1\"" in body)
    }

    @Test
    fun circleTabSwitchesSosOnForACaregiver() = home {
        waitFor("Ik ben gevallen")
        click(R.string.family_tab_circle)
        // The circle tab scrolls, so the switch is brought into view first; onNode then demands
        // that exactly one toggleable node exists.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(isToggleable())
        compose.onNode(isToggleable()).performClick()
        waitForCall("POST", "/households/hh1/members/c1/sos-enabled")
        // c1 is seeded with sosEnabled false, so one click must post true.
        assertTrue(backend.calls("POST", "/households/hh1/members/c1/sos-enabled").single().body.readUtf8().contains("true"))
    }

    @Test
    fun medicationTabAddsAMedicationThroughTheDialog() = home {
        waitFor("Ik ben gevallen")
        click(R.string.family_tab_medicatie)
        // Waits for the seeded medication, which shows that the list has loaded before the dialog
        // is opened.
        waitFor("Metformine")
        click(R.string.family_medicatie_add_button)
        field(R.string.family_addmedication_label_name, "Paracetamol")
        field(R.string.family_addmedication_label_dosage, "1 tablet")
        click(R.string.family_addmedication_add)
        waitForCall("POST", "/households/hh1/medications")
        val body = backend.calls("POST", "/households/hh1/medications").single().body.readUtf8()
        // The body must also hold MORNING, a time of day the test never set, so the dialog fills
        // it in itself.
        assertTrue(body, "\"Paracetamol\"" in body && "\"MORNING\"" in body)
    }

    @Test
    fun groceriesTabArchivesAList() = home {
        waitFor("Ik ben gevallen")
        openMore(R.string.family_tab_boodschappen)
        // An item of the seeded active list; archiving needs a second confirming click before the
        // post is sent.
        waitFor("melk")
        click(R.string.family_boodschappen_archive)
        click(R.string.family_boodschappen_archive_confirm)
        waitForCall("POST", "/households/hh1/grocery-lists/l1/archive")
        waitFor(s(R.string.familyvm_grocery_archive_success))
    }

    @Test
    fun historyShowsHandledRequestsAndSettingsConfirmsHome() = home {
        // Added inside the block, after launch; this works because the route is looked up only
        // when the confirm call arrives.
        backend.on("POST", "/households/hh1/confirm-home", "{}")
        waitFor("Ik ben gevallen")
        openMore(R.string.family_tab_history)
        // The expired message r4 shows in history; clicking it opens its details.
        waitFor("Bel je me even?")
        compose.onNodeWithText("Bel je me even?").performClick()
        waitFor(s(R.string.family_history_close))
        // A handled row's details must not show the pending resolution label.
        compose.onAllNodesWithText(s(R.string.family_requestcard_resolution_pending)).assertCountEquals(0)
        click(R.string.family_history_close)
        click(R.string.family_history_tab_threats)
        // The blocked scam r3 shows under threats, while the pending scam r2, whose sender is
        // checked next, stays out of history.
        waitFor("Fake Post")
        compose.onAllNodesWithText("Bank NL").assertCountEquals(0)
        openMore(R.string.family_tab_settings)
        waitFor(s(R.string.family_settings_connection_paired, "Oma Els"))
        // The settings screen scrolls, so the button is brought into view before the click.
        compose.onNodeWithText(s(R.string.family_confirmhome_confirm)).performScrollTo().performClick()
        waitForCall("POST", "/households/hh1/confirm-home")
        waitFor(s(R.string.family_settings_home_success))
    }

    @Test
    fun theStartJournalSaysWhenTheProfileCouldNotBeLoaded() = home {
        waitFor("Ik ben gevallen")
        openMore(R.string.family_tab_settings)
        compose.onNodeWithText(s(R.string.family_settings_journal_start_button)).performScrollTo().performClick()
        // Relies on the backend answering 404 to every unset route, so the load fails and the
        // failure text appears.
        waitFor(s(R.string.support_load_failed))
    }

    @Test
    fun thePaywallAnswersUnpaid() {
        // Same setup as home(), but with an unentitled plan and a Play billing route that marks
        // this member as payer with one product.
        FamilySession.save(ctx, "m1", "hh1", "Oma Els", "tok-1", "child")
        HomeConfirmationOnboarding.setAsked(ctx)
        backend.household(entitled = false)
        backend.on("GET", "/households/hh1/billing/play", """{"enabled":true,"isPayer":true,"accountId":"acc-1",
            "products":[{"productId":"narea_medicatie","entitlement":"medicatie"}]}""")
        ActivityScenario.launch(MainActivity::class.java).use {
            waitFor("Ik ben gevallen")
            click(R.string.family_tab_medicatie)
            waitFor(s(R.string.family_medpaywall_title))
            // Without the entitlement the paywall replaces the list, so the add button must be
            // absent.
            compose.onAllNodesWithText(s(R.string.family_medicatie_add_button)).assertCountEquals(0)
            // Play billing is on for this household: no store, so no price.
            waitFor(s(R.string.billing_play_price_unknown))
            click(R.string.family_medpaywall_upgrade_button)
            // With no store available, the upgrade shows a not-available message instead of
            // starting a purchase.
            waitFor(s(R.string.billing_play_not_available))
        }
        // Neither a purchase nor a plan change may reach the server.
        assertTrue(backend.calls("POST", "/households/hh1/billing/play/purchase").isEmpty())
        assertTrue(backend.calls("POST", "/households/hh1/plan").isEmpty())
    }

    @Test
    fun aProtectionGuideAndAnSosFromANotificationOpenOnLaunch() {
        // The extras name the host and the protection keys; the app opens a guide titled with that
        // host and returns to the home on back.
        val guide = Intent(ctx, MainActivity::class.java)
            .putExtra("protection_host", "Oma Els").putExtra("protection_keys", "notification_access")
        home(guide) {
            waitFor(s(R.string.family_guide_title, "Oma Els"))
            click(R.string.family_guide_back)
            waitFor("Ik ben gevallen")
        }
        // A second launch through home(), with the SOS extra, must open the requests screen.
        val sos = Intent(ctx, MainActivity::class.java).putExtra(MainActivity.EXTRA_OPEN_FAMILY_SOS, true)
        home(sos) { waitFor(s(R.string.family_requests_title)) }
    }

    @Test
    fun aCaregiverSeesItsClientWithTheirMedication() {
        // Caregiver role with member c1 and token tok-c; the caregiver home shows the client's
        // medication from the same hh1 routes.
        RolePreferences.set(ctx, Role.CAREGIVER)
        FamilySession.save(ctx, "c1", "hh1", "Oma Els", "tok-c", "caregiver")
        backend.household()
        ActivityScenario.launch(MainActivity::class.java).use {
            waitFor(s(R.string.family_caregiverhome_header_title))
            waitFor("Metformine")
        }
    }

    @Test
    fun aCaregiverAddsAClientWithTheirCode() {
        RolePreferences.set(ctx, Role.CAREGIVER)
        FamilySession.save(ctx, "c1", "hh1", "Oma Els", "tok-c", "caregiver")
        backend.household()
        // The redeem answer links a second household, hh2, whose parent name the test waits for
        // once the new client is added.
        backend.on("POST", "/pairing/redeem-caregiver", """{"household":{"id":"hh2","parentName":"Opa Jan"},
            "member":{"id":"c2","householdId":"hh2","role":"caregiver","name":"Karin"},"members":[],"deviceToken":"tok-c2"}""")
        ActivityScenario.launch(MainActivity::class.java).use {
            waitFor("Metformine")
            click(R.string.family_caregiverhome_addclient_button)
            field(R.string.family_caregiverhome_addclient_label_name, "Karin")
            field(R.string.family_caregiverhome_addclient_label_code, "pair77")
            click(R.string.family_caregiverhome_addclient_confirm)
            waitFor("Opa Jan")
        }
        val body = backend.calls("POST", "/pairing/redeem-caregiver").single().body.readUtf8()
        // The code is sent uppercased, as in family pairing.
        assertTrue(body, "\"PAIR77\"" in body && "\"Karin\"" in body)
        // Both households stay linked in order, so adding a client appends to the links instead of
        // replacing the first one.
        assertEquals(listOf("hh1", "hh2"), FamilySession.allLinked(ctx).map { it.householdId })
    }
}
