/*
 * Runs FamilyApi against a MockWebServer whose base URL is published under the narea.api system
 * property. Replies are queued in order, and each call consumes the next one. The tests check how
 * error bodies map to exception types and that each call sends the family device token and
 * platform header to the expected path.
 */
package com.pritevo.app.family.net

import com.pritevo.app.net.AppInfoInterceptor
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FamilyApiTest {
    private val server = MockWebServer()

    @Before fun start() {
        server.start()
        System.setProperty("narea.api", server.url("/api").toString())
    }

    @After fun stop() {
        // Resets the static token provider that deviceTokenGoesOutOnEachCall sets, so it does not
        // carry over into later tests.
        AppInfoInterceptor.deviceTokenProvider = null
        System.clearProperty("narea.api")
        server.shutdown()
    }

    private fun reply(code: Int, body: String) = server.enqueue(MockResponse().setResponseCode(code).setBody(body))

    @Test
    fun forbiddenReadsRaiseTheExceptionsTheCallersCatch() {
        val api = FamilyApi()
        // A 403 whose error is health_not_shared becomes its own exception type.
        reply(403, """{"error":"health_not_shared"}""")
        assertThrows(HealthNotSharedException::class.java) { runBlocking { api.healthSummary("hh1") } }

        reply(403, """{"error":"domain_access_revoked","domain":"medication"}""")
        // The domain named in the error body is carried on the exception.
        val meds = assertThrows(DomainAccessDeniedException::class.java) { runBlocking { api.medications("hh1") } }
        assertEquals("medication", meds.domain)

        // The requests list goes through the shared get helper; MergedRequests catches this one.
        reply(403, """{"error":"domain_access_revoked","domain":"requests"}""")
        val requests = assertThrows(DomainAccessDeniedException::class.java) { runBlocking { api.requests("hh1") } }
        assertEquals("requests", requests.domain)

        // Any other 403 is a plain HTTP failure.
        reply(403, """{"error":"forbidden"}""")
        val other = assertThrows(ApiHttpException::class.java) { runBlocking { api.wellnessLatest("hh1") } }
        assertEquals(403, other.code)
    }

    @Test
    fun failedCallRaisesApiHttpExceptionWithStatusAndBody() {
        val api = FamilyApi()
        reply(409, """{"error":"code_used"}""")
        // Other failures keep the status code and the raw response body unchanged.
        val redeem = assertThrows(ApiHttpException::class.java) { runBlocking { api.redeem("abc", "Anna", null) } }
        assertEquals(409, redeem.code)
        assertEquals("""{"error":"code_used"}""", redeem.body)

        reply(500, "down")
        val confirm = assertThrows(ApiHttpException::class.java) { runBlocking { api.confirmHome("hh1") } }
        assertEquals(500, confirm.code)
        assertEquals("down", confirm.body)

        reply(404, """{"error":"not_found"}""")
        val seen = assertThrows(ApiHttpException::class.java) { runBlocking { api.markSeen("r1", "m1") } }
        assertEquals(404, seen.code)
        assertEquals("""{"error":"not_found"}""", seen.body)
    }

    @Test
    fun deviceTokenGoesOutOnEachCall() = runBlocking {
        // As FamilyViewModel builds it: the family session's token on the client. The host
        // token from the interceptor's provider must not replace it.
        val api = FamilyApi().also { it.deviceToken = "fam-token" }
        // A host token is offered through the interceptor to show that the client's own token is
        // the one sent.
        AppInfoInterceptor.deviceTokenProvider = { "host-token" }
        reply(200, """{"requests":[]}""")
        reply(200, "{}")
        // The grocery-list delete gets an empty 200 body and must still succeed.
        reply(200, "")
        reply(200, "{}")

        api.requests("hh1")
        api.confirmHome("hh1")
        api.deleteGroceryList("hh1", "g1")
        api.markSeen("r1", "m1")

        // The requests are taken in the order they were sent. values() shows that exactly one
        // X-Device-Token header went out.
        val paths = List(4) {
            val req = server.takeRequest()
            assertEquals(listOf("fam-token"), req.headers.values("X-Device-Token"))
            assertEquals("android", req.getHeader("X-Device-Platform"))
            req.path
        }
        assertEquals(
            listOf(
                "/api/households/hh1/requests",
                "/api/households/hh1/confirm-home",
                "/api/households/hh1/grocery-lists/g1",
                "/api/requests/r1/seen",
            ),
            paths,
        )
    }
}
