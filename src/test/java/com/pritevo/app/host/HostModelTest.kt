/*
 * Checks that changing the host's settings through HostModelViewModel stores them in the Room
 * database and pushes the host model to the backend once per change. The view model gets a
 * callback, and here that callback runs HostModelSyncService.push to completion and records the
 * Boolean it returns. The API base URL is read from the "narea.api" system property, which points
 * at a MockWebServer for the length of each test. forgetNareaDatabase runs both before and after
 * each test, around the shared database that NareaDatabase.get returns.
 */
package com.pritevo.app.host

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.pritevo.app.agenda.NareaDatabase
import com.pritevo.app.forgetNareaDatabase
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HostModelTest {
    private val server = MockWebServer()

    @Before fun start() {
        forgetNareaDatabase()
        server.start()
        System.setProperty("narea.api", server.url("/api").toString())
    }

    @After fun stop() {
        // Cleared so that a later test does not send requests to this server after it has shut
        // down.
        System.clearProperty("narea.api")
        server.shutdown()
        forgetNareaDatabase()
    }

    @Test
    fun settingsAreStoredAndPushedAsTheHostModel() = runBlocking {
        val db = NareaDatabase.get(ApplicationProvider.getApplicationContext<Context>())
        val sync = HostModelSyncService(
            db.hostCommunicationProfileDao(), db.hostAccessibilityProfileDao(), db.hostConsentDao(), "hh1", "tok",
        )
        val results = mutableListOf<Boolean>()
        // runBlocking finishes each push inside the callback, so both results are in the list by
        // the time the two setters return.
        val model = HostModelViewModel(db.hostCommunicationProfileDao(), db.hostAccessibilityProfileDao()) {
            results += runBlocking { sync.push() }
        }
        // Replies are used in order: the first push gets an empty 200 and reports true, and the
        // second gets a 500 and reports false.
        server.enqueue(MockResponse())
        server.enqueue(MockResponse().setResponseCode(500))

        model.setCognitiveSupportEnabled(true)
        model.setResponseLength(ResponseLength.LONG)

        assertEquals(HostModelSettingsState(ResponseLength.LONG, true), model.loadState())
        assertEquals(listOf(true, false), results)
        // The first request comes from setCognitiveSupportEnabled, so its body carries the
        // accessibility flag. The second carries responseLength, serialized in lowercase as
        // "long".
        val first = server.takeRequest()
        assertEquals("/api/households/hh1/host-model", first.path)
        assertEquals("tok", first.getHeader("X-Device-Token"))
        val body = Json.parseToJsonElement(first.body.readUtf8()).jsonObject
        assertTrue(body["accessibilityProfile"]!!.jsonObject["cognitiveSupportEnabled"]!!.jsonPrimitive.boolean)
        val second = Json.parseToJsonElement(server.takeRequest().body.readUtf8()).jsonObject
        assertEquals("long", second["communicationProfile"]!!.jsonObject["responseLength"]!!.jsonPrimitive.content)
        // Enabling the flag also stores a non-empty cognitiveSupportSource on the accessibility
        // row.
        assertFalse(db.hostAccessibilityProfileDao().get()!!.cognitiveSupportSource.isNullOrEmpty())
    }
}
