package com.pritevo.app.ui

import android.content.Context
import androidx.compose.ui.test.assertIsDisplayed
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import androidx.work.impl.WorkManagerImpl
import com.pritevo.app.companion.CompanionIdentity
import com.pritevo.app.data.HealthConsent
import com.pritevo.app.data.Profile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.pritevo.app.R
import com.pritevo.app.forgetNareaDatabase
import com.pritevo.app.role.Role
import com.pritevo.app.role.RolePreferences
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Collections

/** The parent's app as MainActivity starts it for the parent role, against a test server. */
@RunWith(RobolectricTestRunner::class)
class ParentAppTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val ctx: Context get() = ApplicationProvider.getApplicationContext()
    private val server = MockWebServer()
    private val requests = Collections.synchronizedList(mutableListOf<RecordedRequest>())

    @Before
    fun start() {
        forgetNareaDatabase()
        // The view-model factory keeps the first test's Application in a static field.
        AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        // Robolectric runs no androidx.startup provider: WorkManager is started here.
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests += request
                val path = request.path.orEmpty()
                return when {
                    path.startsWith("/api/companion/chat") -> MockResponse().setBody("""{"reply":"Good to hear from you."}""")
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
        WorkManagerImpl.setDelegate(null)
        System.clearProperty("narea.api")
        server.shutdown()
        forgetNareaDatabase()
    }

    private fun text(id: Int) = compose.onNodeWithText(ctx.getString(id))

    private fun waitFor(id: Int, vararg args: Any) {
        val t = ctx.getString(id, *args)
        compose.waitUntil(10_000) { compose.onAllNodesWithText(t).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun firstStartRunsTheGatesToTheHome() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNode(hasSetTextAction()).performTextInput("Anna")
            text(R.string.main_name_entry_continue_button).performClick()
            compose.onNode(hasSetTextAction()).performTextReplacement("Sofie")
            text(R.string.companion_name_continue).performClick()
            waitFor(R.string.companion_name_other_voice)
            text(R.string.companion_name_continue).performClick()
            text(R.string.health_consent_yes).performClick()
            text(R.string.main_permissions_continue_button).performScrollTo().performClick()
            text(R.string.main_voice_enrollment_skip_button).performClick()
            // The home greets the host by name on the first day.
            waitFor(R.string.companion_welcome_named, "Anna")
            text(R.string.main_chat_input_placeholder).assertIsDisplayed()
        }
        assertEquals("Anna", Profile.name(ctx))
        assertEquals("Sofie", CompanionIdentity.name(ctx))
        assertTrue(HealthConsent.answeredYes(ctx))
    }
}
