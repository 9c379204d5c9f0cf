/*
 * Robolectric tests of push-token registration against a MockWebServer whose URL goes into the
 * "narea.api" system property before each test and is cleared after it. The first test stores a
 * token through remember and makes the server refuse the first request with 503 and accept every
 * later one. It then checks that a flush after the refusal sends the token and that a second flush
 * sends nothing more. The second test writes a token straight into storage under the family role,
 * then checks that flush posts it with the family session's household and device token.
 */
package com.pritevo.app.push

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.pritevo.app.data.HouseholdSession
import com.pritevo.app.family.data.FamilySession
import com.pritevo.app.role.Role
import com.pritevo.app.role.RolePreferences
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PushTokensTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    /**
     * JUnit makes a new instance for each test method, so each test gets its own server and port.
     */
    private val server = MockWebServer()

    @Before fun start() {
        server.start()
        // Set before any PushTokens call so requests go to this server; the URL ends in /api,
        // which is why every asserted path starts with /api/households.
        System.setProperty("narea.api", server.url("/api").toString())
    }

    @After fun stop() {
        // Cleared so a later test in the same JVM does not pick up the URL of a server that has
        // been shut down.
        System.clearProperty("narea.api")
        server.shutdown()
    }

    @Test
    fun tokenIsKeptUntilSentThenSentOnce() = runBlocking {
        RolePreferences.set(ctx, Role.PARENT)
        // The household hh1, member m1 and device token dtok are what the path, body and header
        // are checked against later.
        HouseholdSession.save(ctx, "hh1", "123456", memberId = "m1", deviceToken = "dtok")
        // The first try is refused, every later one accepted (the app's own flush at its start
        // may be one of them on a slow machine).
        val tries = AtomicInteger()
        // A dispatcher, unlike a queue of responses, answers any number of requests, including
        // ones the app starts by itself.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                MockResponse().setResponseCode(if (tries.incrementAndGet() == 1) 503 else 200)
        }

        // remember stores the token and tries at once; the server refuses that first try.
        PushTokens.remember(ctx, "fcm1")
        // Waits at most five seconds for remember's immediate try; the !! fails the test if none
        // came.
        val refused = server.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals("/api/households/hh1/push-tokens", refused.path)

        PushTokens.flush(ctx)
        // The count after the flush that should send the token; the second flush must leave it
        // unchanged, which shows a sent token is not sent again.
        val afterSending = server.requestCount
        PushTokens.flush(ctx)

        assertEquals(afterSending, server.requestCount)
        // takeRequest hands out requests in arrival order, so once the refused one is taken this
        // is the next one the server recorded.
        val sent = server.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals("dtok", sent.getHeader("X-Device-Token"))
        val body = Json.parseToJsonElement(sent.body.readUtf8()).jsonObject
        assertEquals("fcm1", body["fcmToken"]!!.jsonPrimitive.content)
        assertEquals("m1", body["memberId"]!!.jsonPrimitive.content)
    }

    @Test
    fun familyRoleRegistersWithItsOwnSession() = runBlocking {
        RolePreferences.set(ctx, Role.FAMILY)
        FamilySession.save(ctx, memberId = "f1", householdId = "hh2", name = "Anna", deviceToken = "ftok")
        // The token is written under key "token" in push_tokens, so flush has something to send
        // without going through remember.
        ctx.getSharedPreferences("push_tokens", Context.MODE_PRIVATE).edit().putString("token", "fcm2").commit()
        // One empty 200 response; without a custom dispatcher, queued responses answer requests in
        // order.
        server.enqueue(MockResponse())

        PushTokens.flush(ctx)

        // With no timeout, takeRequest blocks until a request arrives.
        val sent = server.takeRequest()
        assertEquals("/api/households/hh2/push-tokens", sent.path)
        assertEquals("ftok", sent.getHeader("X-Device-Token"))
    }
}
