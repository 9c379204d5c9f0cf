/*
 * Covers the support screen and the send step of its new-ticket form, both against a mock server.
 * One test drives the compose UI: it loads an empty ticket list, fills in and sends the form, and
 * checks the POST body and the list that is loaded again. The other calls newTicketFormSend
 * directly and checks which error string a 429 and a 500 produce. The base URL comes from the
 * narea.api system property, which is set before each test and cleared after it.
 */
package com.pritevo.app.support

import android.content.ComponentName
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableStateOf
import com.pritevo.app.R
import kotlinx.coroutines.runBlocking
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The activity rule runs first (order 0) so that the activity is registered before the compose
 * rule (order 1) tries to start it.
 */
@RunWith(RobolectricTestRunner::class)
class SupportScreenTest {
    /** Robolectric starts only registered activities; the compose rule hosts its content in this one. */
    @get:Rule(order = 0) val hostActivity = object : ExternalResource() {
        override fun before() {
            val app = ApplicationProvider.getApplicationContext<Context>()
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }
    @get:Rule(order = 1) val compose = createComposeRule()
    private val server = MockWebServer()

    @Before fun start() {
        server.start()
        System.setProperty("narea.api", server.url("/api").toString())
    }

    @After fun stop() {
        System.clearProperty("narea.api")
        server.shutdown()
    }

    @Test
    fun ticketWrittenInTheFormIsCreatedAndListed() {
        // The replies are used in order: the first list, the created ticket, and the list loaded
        // again after sending.
        server.enqueue(MockResponse().setBody("""{"tickets":[]}"""))
        server.enqueue(MockResponse().setBody("""{"ticket":{"id":"t1","ref":"NAR-7","status":"open","createdAt":"2025-01-02T10:00:00Z"}}"""))
        server.enqueue(MockResponse().setBody("""{"tickets":[{"id":"t1","ref":"NAR-7","category":"ai","status":"open","subject":"Alarm bleef stil","createdAt":"2025-01-02T10:00:00Z"}]}"""))

        // The token supplier returns "tok", so these requests carry a device token.
        compose.setContent { SupportScreen(SupportApi("hh1", { "tok" }), onBack = {}) }
        // The first request is the list load, which is done once the empty-list text can show.
        compose.waitUntil(5_000) { server.requestCount == 1 }
        compose.onNodeWithText("You have not sent any questions yet.").assertIsDisplayed()

        compose.onNodeWithText("New question").performClick()
        // Picking this category is what sends "ai" as the category in the POST body.
        compose.onNodeWithText("The companion's answers").performScrollTo().performClick()
        // The subject field is found by being editable and showing the "Subject" text.
        compose.onNode(hasSetTextAction() and hasText("Subject")).performScrollTo().performTextInput("Alarm bleef stil")
        compose.onNodeWithText("Send").performScrollTo().performClick()

        // Three requests: the list, the POST, and the list loaded again.
        compose.waitUntil(5_000) { server.requestCount == 3 }
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Alarm bleef stil").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Thank you. Your question was sent as NAR-7.").assertIsDisplayed()
        // Skips the first list load so the next recorded request is the POST.
        server.takeRequest()
        val post = server.takeRequest()
        assertEquals("/api/households/hh1/support-tickets", post.path)
        val body = Json.parseToJsonElement(post.body.readUtf8()).jsonObject
        assertEquals("ai", body["category"]!!.jsonPrimitive.content)
        assertEquals("Alarm bleef stil", body["subject"]!!.jsonPrimitive.content)
    }

    @Test
    fun rateLimitGetsItsOwnMessageAndOtherFailuresTheGenericOne() = runBlocking {
        // The token supplier returns null, so no X-Device-Token header is sent.
        val api = SupportApi("hh1", { null })
        // The 429 answers the first send and the 500 answers the second.
        server.enqueue(MockResponse().setResponseCode(429))
        server.enqueue(MockResponse().setResponseCode(500))
        val (category, subject, description) = listOf(mutableStateOf("app"), mutableStateOf("Alarm"), mutableStateOf(""))
        val error = mutableStateOf<Int?>(null)
        // busy starts true so the check at the end shows that the failed send cleared it.
        val busy = mutableStateOf(true)

        newTicketFormSend(api, category, subject, description, {}, "%s", error, busy)
        // A 429 maps to its own message.
        assertEquals(R.string.support_too_many, error.value)
        assertEquals(null, server.takeRequest().getHeader("X-Device-Token"))

        newTicketFormSend(api, category, subject, description, {}, "%s", error, busy)
        // Any other failure, here a 500, maps to the generic message.
        assertEquals(R.string.support_send_failed, error.value)
        assertFalse(busy.value)
    }
}
