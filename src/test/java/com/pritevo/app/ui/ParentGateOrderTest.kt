/*
 * Checks, for the parent role, which onboarding screen MainActivity puts up when exactly one gate
 * is left unpassed, and that a stored voiceprint opens the home screen even though enrollment was
 * never offered. Each round clears the gate preferences, passes every gate but one, launches the
 * activity and records which gate texts are on screen. Setup points the narea.api property at a
 * mock server, installs a test WorkManager and sets the role. Teardown undoes each of these after
 * waiting on process locks and unhooking the chat statics.
 */
package com.pritevo.app.ui

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.impl.WorkManagerImpl
import androidx.work.testing.WorkManagerTestInitHelper
import com.pritevo.app.R
import com.pritevo.app.companion.CompanionIdentity
import com.pritevo.app.data.HealthConsent
import com.pritevo.app.data.HealthConsentPolicy
import com.pritevo.app.data.Profile
import com.pritevo.app.forgetNareaDatabase
import com.pritevo.app.awaitProcessLocks
import com.pritevo.app.forgetViewModelFactory
import com.pritevo.app.role.Role
import com.pritevo.app.role.RolePreferences
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** ParentApp's onboarding gates: the first one not yet passed shows, whatever later ones hold. */
@RunWith(RobolectricTestRunner::class)
class ParentGateOrderTest {
    /**
     * An empty rule launches nothing: the test starts MainActivity itself through
     * ActivityScenario, and the rule only finds and waits on nodes.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val ctx: Context get() = ApplicationProvider.getApplicationContext()
    private val server = MockWebServer()

    @Before
    fun start() {
        forgetNareaDatabase()
        forgetViewModelFactory()
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx)
        server.start()
        // Cleared again in stop, so later classes do not inherit this server's address.
        System.setProperty("narea.api", server.url("/api").toString())
        // Set before any launch, because the gate order under test belongs to the parent role.
        RolePreferences.set(ctx, Role.PARENT)
    }

    @After
    fun stop() {
        awaitProcessLocks()
        // Drops the delegate installed by initializeTestWorkManager, so the next class's setup
        // installs a fresh one.
        WorkManagerImpl.setDelegate(null)
        forgetChat()
        System.clearProperty("narea.api")
        server.shutdown()
        forgetNareaDatabase()
    }

    /**
     * List order is the expected gate order. Each pair holds the string whose text marks that gate
     * on screen and the action that passes it. The last gate is recognised by its skip button, not
     * by a title.
     */
    private val gates: List<Pair<Int, (Context) -> Unit>> = listOf(
        R.string.main_name_entry_title to { c -> Profile.setName(c, "Anna") },
        R.string.companion_name_title to { c -> CompanionIdentity.set(c, "Sofie") },
        R.string.health_consent_title to { c -> HealthConsent.answer(c, HealthConsentPolicy.Answer.NO) },
        R.string.main_permissions_title to { c -> ParentOnboarding.markPermissionsDone(c) },
        R.string.main_voice_enrollment_skip_button to { c -> ParentOnboarding.markEnrollmentOffered(c) },
    )

    /**
     * True for one or more matching nodes. Unlike onNodeWithText, this does not fail on zero or
     * several matches.
     */
    private fun shows(id: Int) = compose.onAllNodesWithText(ctx.getString(id)).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun theFirstGateNotPassedShowsAndAVoiceprintSkipsTheEnrollment() {
        // For each open index, yields the indexes of gates whose text shows. For example, open = 2
        // passes gates 0, 1, 3 and 4 and should yield [2].
        val shown = gates.indices.map { open ->
            listOf("narea_profile", "narea_companion", "narea_health_consent", "parent_onboarding")
                .forEach { ctx.getSharedPreferences(it, Context.MODE_PRIVATE).edit().clear().commit() }
            gates.forEachIndexed { i, (_, pass) -> if (i != open) pass(ctx) }
            // use closes the scenario, so each round launches a fresh activity.
            ActivityScenario.launch(MainActivity::class.java).use {
                compose.waitForIdle()
                gates.indices.filter { shows(gates[it].first) }
            }
        }
        // Expected [[0], [1], [2], [3], [4]]: in every round only the gate left open shows.
        assertEquals(gates.indices.map { listOf(it) }, shown)

        // Enrollment not offered yet, but a voiceprint is kept: the home.
        Profile.setVoiceprint(ctx, floatArrayOf(0.5f))
        // The last round left the preferences uncleared, with gates 0–3 passed and enrollment
        // open. Adding the voiceprint must now reach the chat input, and waitUntil fails after 10
        // s if it does not.
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitUntil(10_000) { shows(R.string.main_chat_input_placeholder) }
        }
    }
}
