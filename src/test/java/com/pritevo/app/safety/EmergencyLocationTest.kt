/*
 * Robolectric test that an SOS sent through FamilyAlert is followed by a location post only after
 * EmergencyLocation.updateConsent has turned sharing on. The mock backend answers /sos with
 * request id r1 and answers location posts itself, while other paths get null from the handler.
 * Fine-location permission is granted and a GPS fix is simulated first. The recorded requests are
 * then drained after each step, and their paths and bodies are compared with the expected ones.
 */
package com.pritevo.app.safety

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.pritevo.app.R
import com.pritevo.app.companion.FamilyAlert
import com.pritevo.app.startForPairedHousehold
import com.pritevo.app.stopBackend
import java.util.Collections
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** An SOS from the parent: her location follows it to the family only once she has allowed it. */
@RunWith(RobolectricTestRunner::class)
class EmergencyLocationTest {

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val server = MockWebServer()

    @Before
    fun setUp() {
        // Paths matched here get a fixed body, and the handler returns null for every other path.
        server.startForPairedHousehold(context) { request ->
            when {
                // The id r1 is the one the expected location path requests/r1/location is built
                // from.
                request.path!!.endsWith("/sos") -> MockResponse().setBody("""{"request":{"id":"r1"}}""")
                request.path!!.endsWith("/location") -> MockResponse().setBody("""{"ok":true,"stop":true}""")
                else -> null
            }
        }
    }

    @After
    fun tearDown() {
        // Stops the location listener so it does not outlive the test.
        EmergencyLocation.stopUpdates()
        server.stopBackend()
    }

    /**
     * takeRequest returns null after 50 ms with nothing new, which ends the sequence, so this
     * yields the requests made so far in arrival order.
     */
    private fun requests(): List<RecordedRequest> =
        generateSequence { server.takeRequest(50, TimeUnit.MILLISECONDS) }.toList()

    /** Sends an SOS as the companion does, running the main looper for the location callbacks. */
    private fun sos(): List<String> {
        // Synchronized because say is called from the background coroutine while the test thread
        // reads the list afterwards.
        val spoken = Collections.synchronizedList(mutableListOf<String>())
        val outcome = runBlocking {
            // send runs on Dispatchers.Default while this thread idles the main looper every 10
            // ms, because location callbacks are delivered on the main looper and a plain await
            // would leave that looper idle.
            val run = async(Dispatchers.Default) { FamilyAlert.send(context, "Ik ben gevallen", say = { spoken += it }) }
            while (!run.isCompleted) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(10)
            }
            run.await()
        }
        assertEquals(FamilyAlert.Outcome.SENT, outcome)
        return spoken
    }

    @Test
    fun afterAnSosHerLocationIsPostedOnlyOnceSheAllowedIt() {
        // Granted before the first SOS, so permission is not what keeps her location back; only
        // the consent setting is.
        shadowOf(context as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val here = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 52.09; longitude = 5.12; accuracy = 8f; time = System.currentTimeMillis()
        }
        // A fix at 52.09, 5.12, whose latitude is checked in the location body later.
        shadowOf(context.getSystemService(LocationManager::class.java)).simulateLocation(here)

        // Off by default: the SOS goes out, her location does not.
        sos()
        // Only the SOS path is recorded, so with consent off no location request went out, even
        // with permission granted and a fix available.
        assertEquals(listOf("/api/households/hh1/sos"), requests().map { it.path })

        // The settings' opt-in is kept here and reported to the household.
        assertTrue(runBlocking { EmergencyLocation.updateConsent(context, true) })
        // single() also fails if updateConsent sent anything besides the consent request.
        val consent = requests().single()
        assertEquals("/api/households/hh1/location-consent", consent.path)
        assertTrue(Json.parseToJsonElement(consent.body.readUtf8()).jsonObject["granted"]!!.jsonPrimitive.boolean)

        // Keeps what was spoken so the location-shared confirmation can be checked.
        val spoken = sos()
        val sent = requests()
        assertEquals(
            listOf("/api/households/hh1/sos", "/api/households/hh1/requests/r1/location"),
            sent.map { it.path },
        )
        val body = Json.parseToJsonElement(sent[1].body.readUtf8()).jsonObject
        assertEquals("position", body["status"]!!.jsonPrimitive.content)
        // Compared with a tolerance of 1e-6, since the value is a double.
        assertEquals(52.09, body["lat"]!!.jsonPrimitive.double, 1e-6)
        assertTrue(context.getString(R.string.companion_location_shared) in spoken)
    }
}
