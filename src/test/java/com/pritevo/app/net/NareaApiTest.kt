/*
 * Checks that NareaApi's HTTP client, with AppInfoInterceptor wired the way the app wires it,
 * sends the device token only to the API host but the platform header to every host. It also
 * checks how error replies are mapped. A host_removed 401 for the stored token clears the session
 * and marks the notice, while other 401s leave both alone. A 402 becomes
 * NoSeatsAvailableException, a 409 becomes a classified host-invite failure, and a shield pack
 * failure keeps its status. The interceptor hooks are static, so each test sets them through
 * wireLikeTheApp and tearDown resets them to null.
 */
package com.pritevo.app.net

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.pritevo.app.data.HouseholdSession
import com.pritevo.app.ui.HostRemovedNotice
import java.net.InetAddress
import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NareaApiTest {
    /**
     * Robolectric's application context; HouseholdSession and HostRemovedNotice both read and
     * write their state through it, so assertions see what the interceptor's handler did.
     */
    private val ctx = ApplicationProvider.getApplicationContext<Context>()

    // The API host is "localhost"; the other host is this machine under another name.
    private val server = MockWebServer()
    private val other = MockWebServer()

    @Before
    fun setUp() {
        // Port 0 lets the OS pick a free port; server.port then reports the one chosen.
        server.start(InetAddress.getByName("localhost"), 0)
        other.start(InetAddress.getByName("127.0.0.1"), 0)
        // Every test builds NareaApi after this, so the paths asserted below are this base URL's
        // "/api" prefix plus the endpoint.
        System.setProperty("narea.api", "http://localhost:${server.port}/api")
    }

    @After
    fun tearDown() {
        // Cleared so a later test class does not inherit this base URL or the static hooks below.
        System.clearProperty("narea.api")
        AppInfoInterceptor.deviceTokenProvider = null
        AppInfoInterceptor.hostRemovedHandler = null
        server.shutdown()
        other.shutdown()
    }

    /** As NareaApp.onCreate wires the interceptor. */
    private fun wireLikeTheApp() {
        // A lambda, so the token is read from the stored session on each request rather than once
        // at wiring time.
        AppInfoInterceptor.deviceTokenProvider = { HouseholdSession.deviceToken(ctx) }
        // The handler gets three steps: read the stored token, clear the session, mark the notice;
        // the host_removed tests check that the last two only follow when the first matches.
        AppInfoInterceptor.hostRemovedHandler = HostRemovedHandler(
            { HouseholdSession.deviceToken(ctx) },
            { HouseholdSession.clear(ctx) },
            { HostRemovedNotice.mark(ctx) },
        )
    }

    @Test
    fun deviceTokenGoesToTheApiHostAndToNoOther() = runBlocking {
        // Stores household "hh1" with device token "tok-1"; both are read back in the assertions
        // of these tests.
        HouseholdSession.save(ctx, "hh1", "PAIR1", "m1", "tok-1")
        wireLikeTheApp()
        val api = NareaApi()
        // MockWebServer replies to requests in the order they were enqueued, so the one enqueue
        // must come before the call.
        server.enqueue(MockResponse().setBody("{}"))
        api.sendTestPush("hh1")
        val toApi = server.takeRequest()
        assertEquals("/api/households/hh1/test-push", toApi.path)
        assertEquals("tok-1", toApi.getHeader("X-Device-Token"))
        assertEquals("android", toApi.getHeader("X-Device-Platform"))

        other.enqueue(MockResponse().setBody("ok"))
        val elsewhere = HttpUrl.Builder().scheme("http").host("127.0.0.1").port(other.port).build()
        // A raw request through api.client runs the same interceptor chain as the API calls; the
        // response is closed so the connection is released.
        api.client.newCall(Request.Builder().url(elsewhere).build()).execute().close()
        val toOther = other.takeRequest()
        // Token withheld off the API host, while the platform header below is still added.
        assertNull(toOther.getHeader("X-Device-Token"))
        assertEquals("android", toOther.getHeader("X-Device-Platform"))
    }

    @Test
    fun hostRemovedClearsTheSessionAndMarksTheNotice() = runBlocking {
        HouseholdSession.save(ctx, "hh1", "PAIR1", "m1", "tok-1")
        wireLikeTheApp()
        server.enqueue(MockResponse().setResponseCode(401).setBody("""{"error":"host_removed"}"""))
        // The call still fails for the caller; the session clearing and notice are side effects
        // checked afterwards.
        assertTrue(runCatching { NareaApi().sendTestPush("hh1") }.isFailure)
        assertNull(HouseholdSession.householdId(ctx))
        assertNull(HouseholdSession.deviceToken(ctx))
        assertTrue(HostRemovedNotice.pending(ctx))
    }

    @Test
    fun otherUnauthorizedRepliesLeaveTheSession() = runBlocking {
        HouseholdSession.save(ctx, "hh1", "PAIR1", "m1", "tok-1")
        wireLikeTheApp()
        // Another 401 cause, then host_removed for a token that is no longer this device's.
        server.enqueue(MockResponse().setResponseCode(401).setBody("""{"error":"unauthorized"}"""))
        server.enqueue(MockResponse().setResponseCode(401).setBody("""{"error":"host_removed"}"""))
        // First request carries the stored "tok-1" and gets "unauthorized", a 401 cause that must
        // not clear anything.
        assertTrue(runCatching { NareaApi().sendTestPush("hh1") }.isFailure)
        // Overriding deviceToken makes the second request carry "tok-old", so its host_removed
        // reply concerns a token that is not the stored one.
        assertTrue(runCatching { NareaApi().apply { deviceToken = "tok-old" }.sendTestPush("hh1") }.isFailure)
        // Discards the first recorded request so the next takeRequest returns the second.
        server.takeRequest()
        // Confirms the override, not the stored token, went out on the host_removed request.
        assertEquals("tok-old", server.takeRequest().getHeader("X-Device-Token"))
        assertEquals("hh1", HouseholdSession.householdId(ctx))
        assertFalse(HostRemovedNotice.pending(ctx))
    }

    @Test
    fun noSeatsOnCreateHousehold() = runBlocking {
        server.enqueue(MockResponse().setResponseCode(402).setBody("""{"error":"no_seats_available"}"""))
        // sponsorHouseholdId is passed as a named argument; the 402 body's error code is what the
        // exception type is expected to follow from.
        val e = runCatching { NareaApi().createHousehold("Ann", sponsorHouseholdId = "hh-sponsor") }.exceptionOrNull()
        assertTrue(e is NoSeatsAvailableException)
        // The exception comes after the request reached the server, not from a check before
        // sending.
        assertEquals("/api/households", server.takeRequest().path)
    }

    @Test
    fun hostInviteFailureIsClassifiedFromStatusAndBody() = runBlocking {
        server.enqueue(
            MockResponse().setResponseCode(409).setBody(
                """{"error":"family_app_update_required","members":[{"id":"a","name":" Ann "},{"id":"b","name":" "}]}""",
            ),
        )
        val result = requestHostInvite { NareaApi().createHostInvite("hh1") }
        // Names are trimmed and blank ones dropped: " Ann " becomes "Ann" and " " is left out, so
        // one name remains.
        assertEquals(HostInviteResult.Failed(HostInviteFailure.UpdateRequired(listOf("Ann"))), result)
    }

    @Test
    fun sharedPackFailureCarriesItsStatus() = runBlocking {
        server.enqueue(MockResponse().setResponseCode(503))
        val e = runCatching { NareaApi().sharedPackManifest() }.exceptionOrNull()
        // A 503 with no body still yields ShieldPackHttpException carrying the status.
        assertEquals(503, (e as ShieldPackHttpException).code)
        assertEquals("/api/shield/shared-pack/manifest.json", server.takeRequest().path)
    }
}
