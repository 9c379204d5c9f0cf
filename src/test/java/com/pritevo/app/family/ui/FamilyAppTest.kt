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
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.pritevo.app.R
import com.pritevo.app.family.data.FamilySession
import com.pritevo.app.family.data.HomeConfirmationOnboarding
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

/** The family and caregiver app from the program's start, against a test server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1800dp")
class FamilyAppTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val ctx: Context get() = ApplicationProvider.getApplicationContext()
    private val backend = FamilyBackend()

    @Before
    fun setUp() {
        backend.start()
        RolePreferences.set(ctx, Role.FAMILY)
    }

    @After
    fun tearDown() = backend.stop()

    private fun s(id: Int, vararg args: Any) = ctx.getString(id, *args)

    private fun waitFor(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun waitForCall(method: String, path: String) =
        compose.waitUntil(10_000) { backend.calls(method, path).isNotEmpty() }

    private fun click(id: Int) = compose.onNodeWithText(s(id)).performClick()

    private fun field(label: Int, text: String) =
        compose.onNode(hasSetTextAction() and hasText(s(label))).performTextInput(text)

    /** A phone already linked to hh1, the home confirmation asked, on the family home. */
    private fun home(intent: Intent? = null, block: () -> Unit) {
        FamilySession.save(ctx, "m1", "hh1", "Oma Els", "tok-1", "child")
        HomeConfirmationOnboarding.setAsked(ctx)
        backend.household()
        val scenario = if (intent == null) ActivityScenario.launch(MainActivity::class.java)
        else ActivityScenario.launch<MainActivity>(intent)
        scenario.use { block() }
    }

    private fun openMore(tab: Int) {
        click(R.string.family_tab_more)
        click(tab)
    }

    @Test
    fun statusShowsTheOpenSosAndTellsTheParentItWasSeen() = home {
        waitFor("Ik ben gevallen")
        waitForCall("POST", "/requests/r1/seen")
        assertTrue(backend.calls("POST", "/requests/r1/seen").single().body.readUtf8().contains("m1"))
    }

    @Test
    fun requestsTabAnswersAScamQuestion() = home {
        waitFor("Ik ben gevallen")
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
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(isToggleable())
        compose.onNode(isToggleable()).performClick()
        waitForCall("POST", "/households/hh1/members/c1/sos-enabled")
        assertTrue(backend.calls("POST", "/households/hh1/members/c1/sos-enabled").single().body.readUtf8().contains("true"))
    }

    @Test
    fun groceriesTabArchivesAList() = home {
        waitFor("Ik ben gevallen")
        openMore(R.string.family_tab_boodschappen)
        waitFor("melk")
        click(R.string.family_boodschappen_archive)
        click(R.string.family_boodschappen_archive_confirm)
        waitForCall("POST", "/households/hh1/grocery-lists/l1/archive")
        waitFor(s(R.string.familyvm_grocery_archive_success))
    }

    @Test
    fun aProtectionGuideAndAnSosFromANotificationOpenOnLaunch() {
        val guide = Intent(ctx, MainActivity::class.java)
            .putExtra("protection_host", "Oma Els").putExtra("protection_keys", "notification_access")
        home(guide) {
            waitFor(s(R.string.family_guide_title, "Oma Els"))
            click(R.string.family_guide_back)
            waitFor("Ik ben gevallen")
        }
        val sos = Intent(ctx, MainActivity::class.java).putExtra(MainActivity.EXTRA_OPEN_FAMILY_SOS, true)
        home(sos) { waitFor(s(R.string.family_requests_title)) }
    }
}
