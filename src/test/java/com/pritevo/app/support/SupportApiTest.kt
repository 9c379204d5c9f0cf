package com.pritevo.app.support

import androidx.compose.runtime.mutableStateOf
import com.pritevo.app.R
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SupportApiTest {
    private val server = MockWebServer()

    @Before fun start() {
        server.start()
        System.setProperty("narea.api", server.url("/api").toString())
    }

    @After fun stop() {
        System.clearProperty("narea.api")
        server.shutdown()
    }

    private fun form(subject: String) = listOf(mutableStateOf("app"), mutableStateOf(subject), mutableStateOf(" Geen geluid "))

    @Test
    fun ticketIsCreatedThenListed() = runBlocking {
        val api = SupportApi("hh1", { "tok" })
        server.enqueue(MockResponse().setBody("""{"ticket":{"id":"t1","ref":"NAR-7","status":"open","createdAt":"2025-01-02T10:00:00Z"}}"""))
        server.enqueue(MockResponse().setBody("""{"tickets":[{"id":"t1","ref":"NAR-7","category":"app","status":"open","subject":"Alarm","createdAt":"2025-01-02T10:00:00Z"}]}"""))

        val (category, subject, description) = form(" Alarm ")
        val error = mutableStateOf<Int?>(null)
        val busy = mutableStateOf(true)
        var created: String? = null
        newTicketFormSend(api, category, subject, description, { created = it }, "sent %s", error, busy)

        assertEquals("sent NAR-7", created)
        assertFalse(busy.value)
        val post = server.takeRequest()
        assertEquals("POST", post.method)
        assertEquals("/api/households/hh1/support-tickets", post.path)
        assertEquals("tok", post.getHeader("X-Device-Token"))
        val body = Json.parseToJsonElement(post.body.readUtf8()).jsonObject
        assertEquals("Alarm", body["subject"]!!.jsonPrimitive.content)
        assertEquals("Geen geluid", body["description"]!!.jsonPrimitive.content)

        val tickets = api.list()
        assertEquals(listOf("NAR-7"), tickets.map { it.ref })
        assertEquals("GET", server.takeRequest().method)
    }

    @Test
    fun rateLimitGetsItsOwnMessageAndOtherFailuresTheGenericOne() = runBlocking {
        val api = SupportApi("hh1", { null })
        server.enqueue(MockResponse().setResponseCode(429))
        server.enqueue(MockResponse().setResponseCode(500))
        val error = mutableStateOf<Int?>(null)
        val busy = mutableStateOf(true)
        val (category, subject, description) = form("Alarm")

        newTicketFormSend(api, category, subject, description, {}, "%s", error, busy)
        assertEquals(R.string.support_too_many, error.value)
        assertEquals(null, server.takeRequest().getHeader("X-Device-Token"))

        newTicketFormSend(api, category, subject, description, {}, "%s", error, busy)
        assertEquals(R.string.support_send_failed, error.value)
        assertFalse(busy.value)
    }
}
