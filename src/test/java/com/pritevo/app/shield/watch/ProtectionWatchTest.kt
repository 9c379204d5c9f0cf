/*
 * Checks how the protection watch reports to the backend: once when a protection falls, and an
 * unchanged state only after the report interval. Setup points the API at a mock server, saves a
 * household session and the parent role, and marks battery optimisation as ignored, so that only
 * notification access can change. Each check runs the watch and then picks up at most one request,
 * so a null result means nothing was sent.
 */
package com.pritevo.app.shield.watch

import android.content.ComponentName
import android.content.Context
import android.os.PowerManager
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import com.pritevo.app.data.HouseholdSession
import com.pritevo.app.role.Role
import com.pritevo.app.role.RolePreferences
import com.pritevo.app.shield.NotificationShieldService
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The protection watch reports a fallen protection once, and an unchanged state again only daily. */
@RunWith(RobolectricTestRunner::class)
class ProtectionWatchTest {

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val server = MockWebServer()

    @Before
    fun setUp() {
        // Four empty replies are queued, more than the two posts the test expects.
        repeat(4) { server.enqueue(MockResponse().setBody("{}")) }
        server.start()
        System.setProperty("narea.api", server.url("/api").toString())
        // Household hh1 is the household the watch reports for, as the status path shows.
        HouseholdSession.save(context, "hh1", "PAIR1", deviceToken = "device-1")
        RolePreferences.set(context, Role.PARENT)
        // Battery optimisation counts as on, which leaves notification access as the only fallen
        // protection.
        shadowOf(context.getSystemService(PowerManager::class.java))
            .setIgnoringBatteryOptimizations(context.packageName, true)
    }

    @After
    fun tearDown() {
        server.shutdown()
        System.clearProperty("narea.api")
    }

    /**
     * Writes the secure setting that lists enabled listeners; an empty string means no listener
     * has access.
     */
    private fun listenerAccess(on: Boolean) {
        val component = ComponentName(context, NotificationShieldService::class.java).flattenToString()
        Settings.Secure.putString(context.contentResolver, "enabled_notification_listeners", if (on) component else "")
    }

    /**
     * Returns the request that the check sent, or null when none arrived within 200 ms.
     */
    private fun check(): RecordedRequest? {
        runBlocking { ProtectionWatch.check(context, "test") }
        return server.takeRequest(200, TimeUnit.MILLISECONDS)
    }

    @Test
    fun aFallenProtectionIsReportedOnceAndAnUnchangedStateOnlyAfterADay() {
        listenerAccess(true)
        val first = check()!!
        assertEquals("/api/households/hh1/shield-status", first.path)
        val on = Json.parseToJsonElement(first.body.readUtf8()).jsonObject
        assertEquals("true", on["active"]!!.jsonPrimitive.content)
        assertEquals("on", on["protections"]!!.jsonObject["notification_access"]!!.jsonPrimitive.content)
        // The state has not changed since the last report, so the check sends nothing.
        assertNull(check())

        // Notification access is revoked: reported once, with its cause.
        listenerAccess(false)
        val fallen = Json.parseToJsonElement(check()!!.body.readUtf8()).jsonObject
        assertEquals("false", fallen["active"]!!.jsonPrimitive.content)
        assertEquals("off", fallen["protections"]!!.jsonObject["notification_access"]!!.jsonPrimitive.content)
        assertEquals("unknown", fallen["offCause"]!!.jsonObject["notification_access"]!!.jsonPrimitive.content)
        // A second check on the same fallen state stays silent.
        assertNull(check())
        assertEquals(setOf(Protection.NOTIFICATION_ACCESS), ProtectionWatch.fallenNow(context))

        // The same state is written again once a day has passed since the last report.
        val wire = ProtectionWatch.loadWire(context.getSharedPreferences("protection_watch", Context.MODE_PRIVATE))!!
        // Identical states with the last report at 0: one millisecond short of the interval gives
        // false, and exactly the interval gives true, so the bound is inclusive.
        assertFalse(ProtectionWatch.shouldReport(wire, wire, 0L, ProtectionWatch.REPORT_INTERVAL_MS - 1))
        assertTrue(ProtectionWatch.shouldReport(wire, wire, 0L, ProtectionWatch.REPORT_INTERVAL_MS))
    }
}
