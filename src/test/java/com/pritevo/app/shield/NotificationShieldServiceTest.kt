/*
 * Robolectric tests of NotificationShieldService: chat notifications are posted to it, scored, and
 * a scam from a sender who is not blocked is relayed to the household and warned about on the
 * device. The mock backend reports a circle with only a parent member and accepts threat vectors,
 * and the handler returns null for other paths. The first test posts a harmless message, a scam
 * from a blocked sender and the same scam from a phone number. It checks for exactly one /requests
 * post with the right body and header, plus a spoken chat warning and notification 9999. The
 * second checks that an investment message is relayed too.
 */
package com.pritevo.app.shield

import android.app.Notification
import android.content.Context
import android.os.Process
import android.service.notification.StatusBarNotification
import androidx.test.core.app.ApplicationProvider
import com.pritevo.app.R
import com.pritevo.app.agenda.NareaDatabase
import com.pritevo.app.startForPairedHousehold
import com.pritevo.app.stopBackend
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
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Messages posted to the notification listener: scored, warned about, relayed to the family. */
@RunWith(RobolectricTestRunner::class)
class NotificationShieldServiceTest {

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val server = MockWebServer()

    @Before
    fun setUp() {
        server.startForPairedHousehold(context) { request ->
            when {
                // Only the parent is in the circle: the parent is warned directly as well.
                request.path!!.endsWith("/circle") -> MockResponse().setBody(
                    """{"members":[{"id":"m1","householdId":"hh1","role":"parent","name":"Oma"}]}""",
                )
                // Threat-vector posts get an accepting reply; relayed skips them because it keeps
                // only /requests paths.
                request.path!!.endsWith("/threats/vectors") -> MockResponse().setBody("""{"accepted":true}""")
                else -> null
            }
        }
    }

    @After
    fun tearDown() {
        server.stopBackend()
    }

    /**
     * A chat notification whose title is the sender and whose text is the message, posted now.
     */
    private fun whatsApp(sender: String, text: String): StatusBarNotification {
        val n = Notification.Builder(context, "chat")
            .setSmallIcon(android.R.drawable.sym_action_chat)
            .setContentTitle(sender)
            .setContentText(text)
            .build()
        return StatusBarNotification(
            "com.whatsapp", "com.whatsapp", 1, null, 0, 0, 0, n, Process.myUserHandle(), System.currentTimeMillis(),
        )
    }

    /** The requests the scoring coroutines made for /requests, waiting up to [waitMs] for the first. */
    private fun relayed(waitMs: Long): List<RecordedRequest> {
        // Keeps only /requests posts. It waits up to waitMs for each request until the first match
        // arrives, then 500 ms between later ones, and stops at the first wait with no request.
        // For example, relayed(10_000) waits up to 10 s for the first and then 0.5 s for each
        // after it.
        val out = mutableListOf<RecordedRequest>()
        var next = server.takeRequest(waitMs, TimeUnit.MILLISECONDS)
        while (next != null) {
            if (next.path!!.endsWith("/requests")) out += next
            next = server.takeRequest(if (out.isEmpty()) waitMs else 500, TimeUnit.MILLISECONDS)
        }
        return out
    }

    @Test
    fun aScamMessageIsRelayedAndWarnedAboutWhileHarmlessAndBlockedOnesAreNot() {
        runBlocking {
            // Blocked by name, matching the title of the second post below.
            NareaDatabase.get(context).blockedContactDao().insert(BlockedContact(senderName = "Neef Karel"))
        }
        val service = Robolectric.setupService(NotificationShieldService::class.java)
        val scam = "Hoi mam, dit is mijn nieuwe nummer. Mijn telefoon is kapot. Kun je vandaag 450 euro overmaken?"

        service.onNotificationPosted(whatsApp("Jan", "Zullen we zondag samen eten? Ik neem taart mee."))
        service.onNotificationPosted(whatsApp("Neef Karel", scam))
        // The same scam text as the blocked post, differing only in the sender.
        service.onNotificationPosted(whatsApp("+31 6 12345678", scam))

        val requests = relayed(10_000)
        // One post means neither the harmless message nor the blocked sender's scam was relayed.
        assertEquals(1, requests.size)
        val body = Json.parseToJsonElement(requests.single().body.readUtf8()).jsonObject
        assertEquals("/api/households/hh1/requests", requests.single().path)
        assertEquals("grandparent_emergency", body["category"]!!.jsonPrimitive.content)
        assertEquals("whatsapp", body["channel"]!!.jsonPrimitive.content)
        assertEquals("+31 6 12345678", body["senderPhone"]!!.jsonPrimitive.content)
        assertEquals("high", body["severity"]!!.jsonPrimitive.content)
        // device-1 is not set in this file, so it comes from the paired-household helper.
        assertEquals("device-1", requests.single().getHeader("X-Device-Token"))

        // No family member is linked, so the parent hears and sees the warning too.
        val warning = context.getString(
            R.string.notif_shield_warning_spoken, "+31 6 12345678", context.getString(R.string.shield_channel_whatsapp),
        )
        // The warning is formatted with the sender and the channel's display string, and it is the
        // only chat message queued.
        assertEquals(listOf(warning), ShieldChatEvents.drain(context))
        val shown = shadowOf(context.getSystemService(android.app.NotificationManager::class.java))
            .getNotification(9999)
        // 9999 is the id the message warning is shown under, apart from the 9998 the call warning
        // uses.
        assertNotNull(shown)
        assertEquals(context.getString(R.string.notif_shield_high_title), shown.extras.getString(Notification.EXTRA_TITLE))
    }

    @Test
    fun anInvestmentScamFromAStockSignalChannelIsStillRelayed() {
        val service = Robolectric.setupService(NotificationShieldService::class.java)
        service.onNotificationPosted(whatsApp(
            "Beurssignalen",
            "Onze handelsbot verdubbelt uw inleg. Neem contact op met de beheerder van dit kanaal.",
        ))

        // relayed counts only /requests posts, so one means this message was relayed despite its
        // sender's name.
        assertEquals(1, relayed(10_000).size)
    }
}
