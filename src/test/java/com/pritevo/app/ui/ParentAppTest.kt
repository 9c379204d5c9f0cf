package com.pritevo.app.ui

import android.content.Context
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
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
        System.clearProperty("narea.api")
        server.shutdown()
        forgetNareaDatabase()
    }

    private fun text(id: Int) = compose.onNodeWithText(ctx.getString(id))

    private fun dump() {
        val texts = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { texts += "[${it.text}]" }
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { texts += "($it)" }
            node.children.forEach(::walk)
        }
        walk(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        println("---- screen: " + texts.joinToString(" | "))
    }

    @Test
    fun firstStartRunsTheGatesToTheHome() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNode(hasSetTextAction()).performTextInput("Anna")
            text(R.string.main_name_entry_continue_button).performClick()
            compose.waitForIdle(); dump()
            compose.onNode(hasSetTextAction()).performTextReplacement("Sofie")
            text(R.string.companion_name_continue).performClick()
            compose.waitUntil(5_000) { compose.onAllNodesWithText(ctx.getString(R.string.companion_name_other_voice)).fetchSemanticsNodes().isNotEmpty() }
            compose.waitForIdle(); dump()
            text(R.string.companion_name_continue).performClick()
            compose.waitForIdle(); dump()
            text(R.string.health_consent_yes).performClick()
            compose.waitForIdle(); dump()
            text(R.string.main_permissions_continue_button).performScrollTo().performClick()
            compose.waitForIdle(); dump()
            text(R.string.main_voice_enrollment_skip_button).performClick()
            compose.waitForIdle(); dump()
            Thread.sleep(2000)
            compose.waitForIdle(); dump()
        }
    }
}
