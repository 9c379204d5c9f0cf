/*
 * Hands RemoteMessages built from plain key-value bundles to a NareaMessagingService created by
 * Robolectric, then inspects the shadow NotificationManager. The first test checks which channel
 * each family kind posts on and what tapping the SOS opens. The second checks that a protection-on
 * message for a host replaces that host's protection-off notice. The third checks two host kinds:
 * one emits a seen-by event on ParentPushEvents and the other stores a blocked contact, and
 * neither posts a notification. The database is cleared before and after each test.
 */
package com.pritevo.app.family.push

import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import androidx.core.app.NotificationCompat
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import com.pritevo.app.R
import com.pritevo.app.agenda.NareaDatabase
import com.pritevo.app.forgetNareaDatabase
import com.pritevo.app.push.ParentPushEvents
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The family push handler: a RemoteMessage of each kind handed to the service. */
@RunWith(RobolectricTestRunner::class)
class NareaMessagingServiceTest {
    /**
     * A getter, so each use asks ApplicationProvider for the context again.
     */
    private val ctx: Context get() = ApplicationProvider.getApplicationContext()
    private val nm get() = ctx.getSystemService(NotificationManager::class.java)

    @Before fun setUp() = forgetNareaDatabase()
    @After fun tearDown() = forgetNareaDatabase()

    private fun receive(vararg data: Pair<String, String>) {
        // Each message gets a newly set up service instance.
        val service = Robolectric.setupService(NareaMessagingService::class.java)
        service.onMessageReceived(RemoteMessage(Bundle().apply { data.forEach { (k, v) -> putString(k, v) } }))
    }

    private fun posted() = shadowOf(nm).allNotifications

    @Test
    fun eachFamilyKindPostsItsNotificationOnItsChannel() {
        receive("kind" to "sos", "requestId" to "r1", "title" to "SOS from Els", "body" to "I fell")
        receive("kind" to "scam", "requestId" to "r2", "body" to "Is this message safe?")
        receive("kind" to "wellness_alert", "requestId" to "w1")
        receive("kind" to "panic_signal", "priority" to "high", "body" to "Els pressed the panic button")
        receive("kind" to "medication_taken", "body" to "Metformine taken")
        receive("kind" to "grocery_list_shared", "listId" to "l1", "body" to "milk, bread")
        receive("kind" to "test_message")
        receive("kind" to "host_added", "scopeId" to "s2")
        receive("kind" to "shield_protection_off", "title" to "Protection off", "body" to "Els's shield is off",
            "hostMemberId" to "p1", "protections" to "notification_access")

        // Notifications are keyed by title. A message without a title shows up under its kind's
        // default title string.
        val byTitle = posted().associateBy { it.extras.getString(NotificationCompat.EXTRA_TITLE) }
        // getValue throws if no posted notification has that title, so a missing notification
        // fails the test there.
        val channel = { title: String -> byTitle.getValue(title).channelId }
        assertEquals("narea_family_alert", channel("SOS from Els"))
        assertEquals("narea_family_info", channel(ctx.getString(R.string.notif_push_request_default_title)))
        // The wellness alert carries no title and is found under the fallback constant.
        assertEquals("narea_family_alert", channel(WELLNESS_ALERT_FALLBACK_TITLE))
        // The panic channel depends on the message's priority value, here "high".
        assertEquals(PanicSignalPush.channelId("high"), channel(ctx.getString(R.string.notif_push_panic_default_title)))
        assertEquals("narea_family_info", channel(ctx.getString(R.string.notif_push_medication_taken_default_title)))
        assertEquals("narea_family_info", channel(ctx.getString(R.string.notif_push_test_default_title)))
        assertEquals("narea_family_info", channel(ctx.getString(R.string.notif_push_host_change_default_title)))
        assertEquals("narea_family_info", channel("Protection off"))
        // Nine messages give nine notifications, including the grocery share, whose channel is not
        // checked.
        assertEquals(9, posted().size)
        // Tapping the SOS opens the family's SOS list.
        val tap = shadowOf(byTitle.getValue("SOS from Els").contentIntent).savedIntent
        assertTrue(tap.getBooleanExtra("open_family_sos", false))
    }

    @Test
    fun protectionBackOnClearsTheOffNoticeForThatHost() {
        val host = arrayOf("hostMemberId" to "p1", "protections" to "notification_access")
        receive("kind" to "shield_protection_off", "title" to "Protection off", "body" to "off", *host)
        receive("kind" to "shield_protection_on", "title" to "Protection on", "body" to "on", *host)
        val titles = shadowOf(nm).activeNotifications.map { it.notification.extras.getString(NotificationCompat.EXTRA_TITLE) }
        // Both messages name host p1 and notification_access, and only the "on" notice is still
        // active.
        assertEquals(listOf("Protection on"), titles)
    }

    @Test
    fun hostKindsActWithoutANotification() = runBlocking {
        // Starting undispatched on Unconfined subscribes to sosSeen before receive runs, so the
        // emission cannot be missed.
        val seen = async(Dispatchers.Unconfined, CoroutineStart.UNDISPATCHED) { ParentPushEvents.sosSeen.first() }
        // The relationship is sent empty, and only the name and the called flag are checked.
        receive("kind" to "sos_called", "viewerName" to "Sanne", "viewerRelationship" to "")
        val by = withTimeout(5_000) { seen.await() }
        assertEquals("Sanne", by.name)
        assertTrue(by.called)

        receive("kind" to "block_contact", "senderName" to "Fake Bank", "channel" to "sms")
        val dao = NareaDatabase.get(ctx).blockedContactDao()
        // Polls every 50 ms for up to 5 s rather than expecting the row to exist as soon as
        // receive returns.
        withTimeout(5_000) { while (dao.getAll().isEmpty()) kotlinx.coroutines.delay(50) }
        assertEquals("Fake Bank", dao.getAll().single().senderName)
        assertTrue(posted().isEmpty())
    }
}
