/*
 * Robolectric test that follows a call from screening to report. CallShieldService screens an
 * incoming call whose number matches the scam prefix set for the test, and the test checks that
 * the call still rings while a warning goes to the chat events and to notification 9998.
 * NotificationShieldService then sees an ongoing-call notification posted and removed, with a
 * start time far enough back to count as a long answered call. The test checks for a household
 * request of category suspicious_call, a WARN_AND_FAMILY entry in suspect-calls.json and a pending
 * SCAM_CALL_FOLLOWUP candidate. Teardown clears the rule override.
 */
package com.pritevo.app.shield

import android.app.Notification
import android.content.Context
import android.net.Uri
import android.os.Process
import android.service.notification.StatusBarNotification
import android.telecom.Call
import androidx.test.core.app.ApplicationProvider
import com.pritevo.app.R
import com.pritevo.app.agenda.NareaDatabase
import com.pritevo.app.data.HouseholdSession
import com.pritevo.app.proactive.TriggerSourceType
import com.pritevo.app.role.Role
import com.pritevo.app.role.RolePreferences
import com.pritevo.app.shield.rules.ShieldRules
import com.pritevo.app.shield.rules.ShieldRulesStore
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.CallDetailsBuilder
import org.robolectric.shadows.ShadowLooper

/** An incoming call from a listed scam prefix, and the suspect call it leaves behind. */
@RunWith(RobolectricTestRunner::class)
class CallShieldServiceTest {

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val server = MockWebServer()

    @Before
    fun setUp() {
        // One "{}" response, queued before start, for the single request this test takes.
        server.enqueue(MockResponse().setBody("{}"))
        server.start()
        System.setProperty("narea.api", server.url("/api").toString())
        HouseholdSession.save(context, "hh1", "PAIR1", deviceToken = "device-1")
        RolePreferences.set(context, Role.PARENT)
        // The built-in rules with only the scam prefix list replaced; +4479 is the start of
        // +447911123456, the number screened below.
        ShieldRulesStore.setForTest(ShieldRules.builtIn().copy(scamNumberPrefixes = listOf("+4479")))
    }

    @After
    fun tearDown() {
        // null removes the override, so later tests do not keep this prefix list.
        ShieldRulesStore.setForTest(null)
        server.shutdown()
        System.clearProperty("narea.api")
    }

    /**
     * Builds an ongoing-call notification: ongoing, with a chronometer whose base is the call's
     * start time, and the number in spaced form as its title.
     */
    private fun dialer(ongoingSince: Long): StatusBarNotification {
        val n = Notification.Builder(context, "calls")
            .setSmallIcon(android.R.drawable.sym_action_call)
            .setContentTitle("+44 7911 123456")
            .setContentText("Lopend gesprek")
            .setOngoing(true)
            .setUsesChronometer(true)
            .setWhen(ongoingSince)
            .build()
        // The post time passed here is also the call's start.
        return StatusBarNotification(
            "com.google.android.dialer", "com.google.android.dialer", 7, null, 0, 0, 0, n,
            Process.myUserHandle(), ongoingSince,
        )
    }

    @Test
    fun aListedNumberRingsWithAWarningAndALongAnsweredCallIsReported() {
        val number = "+447911123456"
        // setupService creates the service and runs its create lifecycle step.
        val screening = Robolectric.setupService(CallShieldService::class.java)
        // An incoming call with a tel: handle, the shape the screening callback receives.
        screening.onScreenCall(
            CallDetailsBuilder.newBuilder()
                .setHandle(Uri.fromParts("tel", number, null))
                .setCallDirection(Call.Details.DIRECTION_INCOMING)
                .build(),
        )

        // The call still rings; the parent gets the warning in the chat and as a notification.
        val response = shadowOf(screening).lastRespondToCallInput.get().callResponse
        // disallowCall false means the call is not blocked and still rings.
        assertFalse(response.disallowCall)
        val warning = context.getString(R.string.shield_call_unknown_warning, number)
        // drain returns the queued chat messages, so the list holding just the warning means
        // exactly one was queued.
        assertEquals(listOf(warning), ShieldChatEvents.drain(context))
        assertNotNull(shadowOf(context.getSystemService(android.app.NotificationManager::class.java)).getNotification(9998))

        // The dialer's ongoing call (its chronometer started a minute ago) ends: a long answered call.
        val listener = Robolectric.setupService(NotificationShieldService::class.java)
        // Started FAMILY_AFTER_TALK_MS before now, so its length reaches that threshold when the
        // notification is removed.
        val call = dialer(System.currentTimeMillis() - SuspectCall.FAMILY_AFTER_TALK_MS)
        listener.onNotificationPosted(call)
        listener.onNotificationRemoved(call)
        // Runs the main-looper tasks due within two seconds of clock time, so delayed work started
        // by the removal can run.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)

        // Waits up to ten seconds, since the report may be sent from another thread.
        val request = server.takeRequest(10, TimeUnit.SECONDS)
        assertNotNull(request)
        assertEquals("/api/households/hh1/requests", request!!.path)
        val body = Json.parseToJsonElement(request.body.readUtf8()).jsonObject
        assertEquals("suspicious_call", body["category"]!!.jsonPrimitive.content)
        // senderPhone is the compact number from the screened handle, not the spaced notification
        // title.
        assertEquals(number, body["senderPhone"]!!.jsonPrimitive.content)

        // The call is logged, and a spoken follow-up warning is queued a few seconds after it.
        val log = JSONArray(File(context.filesDir, "suspect-calls.json").readText())
        // Only the last element is checked, so earlier entries in the file do not affect the
        // result.
        assertEquals("WARN_AND_FAMILY", log.getJSONObject(log.length() - 1).getString("action"))
        val followUps = runBlocking {
            // Pending candidates of the follow-up source type; any at all passes.
            NareaDatabase.get(context).triggerCandidateDao().pendingBySourceType(TriggerSourceType.SCAM_CALL_FOLLOWUP)
        }
        assertTrue(followUps.isNotEmpty())
    }
}
