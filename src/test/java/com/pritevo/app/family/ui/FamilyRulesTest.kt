/*
 * Checks the pure rules that the family screens use: RequestBuckets for the open and history
 * lists, caregiverRightsShown, and formatRelativeTime. Every time is derived from one fixed
 * moment, now, and converted to epoch milliseconds in the system zone. That same zone is passed to
 * the code under test, so both sides agree on where each day begins.
 */
package com.pritevo.app.family.ui

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.pritevo.app.family.net.BridgeRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.LocalDateTime
import java.time.ZoneId

/** The rules the family screens rest on: request buckets, caregiver rights shown, relative time. */
@RunWith(RobolectricTestRunner::class)
class FamilyRulesTest {
    private val zone = ZoneId.systemDefault()
    private val now = LocalDateTime.of(2026, 3, 10, 14, 0)
    private fun ms(t: LocalDateTime) = t.atZone(zone).toInstant().toEpochMilli()

    /**
     * Rows default to one hour before now; only the blocked scam gets a sender, which the query
     * test relies on.
     */
    private fun req(id: String, kind: String, resolution: String, at: LocalDateTime = now.minusHours(1), sender: String? = null) =
        BridgeRequest(id = id, householdId = "hh", kind = kind, resolution = resolution, at = ms(at), senderName = sender)

    private fun ids(list: List<BridgeRequest>) = list.map { it.id }

    @Test
    fun openRequestsArePendingOnlyNewestFirst() {
        val list = listOf(
            req("old", "message", "pending", now.minusHours(3)),
            req("done", "message", "was_me"),
            req("new", "scam", "pending", now.minusMinutes(5)),
        )
        // done is resolved and drops out; the pending rows are sorted by time, newest first: new,
        // five minutes ago, before old, three hours ago.
        assertEquals(listOf("new", "old"), ids(RequestBuckets.open(list)))
    }

    @Test
    fun historySplitsTabsFiltersTypeOnItsOwnTabAndKeepsTheDayWindow() {
        val list = listOf(
            req("pending", "scam", "pending"),
            req("test", "test", "expired"),
            req("blocked", "scam", "scam", sender = "Bank Helpdesk"),
            req("wasMe", "scam", "was_me"),
            req("sos", "sos", "expired"),
            req("message", "message", "expired"),
            req("weekAgo", "message", "expired", now.minusDays(7).withHour(0).withMinute(1)),
            req("eightDays", "message", "expired", now.minusDays(8).withHour(23)),
            req("tomorrow", "message", "expired", now.plusDays(1)),
        )
        // Returns sets, so these checks ignore order.
        fun history(tab: HistoryTab, type: HistoryType = HistoryType.ALL, range: HistoryRange = HistoryRange.ALL, query: String = "") =
            ids(RequestBuckets.history(list, tab, query, range, type, ms(now), zone)).toSet()

        // Pending and test rows never show; scams are threats, the rest requests.
        assertEquals(setOf("blocked", "wasMe"), history(HistoryTab.THREATS))
        // BLOCKED keeps the scam-resolved row and drops was_me.
        assertEquals(setOf("blocked"), history(HistoryTab.THREATS, HistoryType.BLOCKED))
        // A type of the other tab filters nothing.
        assertEquals(setOf("blocked", "wasMe"), history(HistoryTab.THREATS, HistoryType.SOS))
        // The SOS type on the requests tab keeps only the sos row.
        assertEquals(setOf("sos"), history(HistoryTab.REQUESTS, HistoryType.SOS))
        // Seven days back counts calendar dates, both ends in; nothing after today.
        assertEquals(setOf("sos", "message", "weekAgo"), history(HistoryTab.REQUESTS, range = HistoryRange.DAYS7))
        // TODAY keeps only the rows from one hour ago.
        assertEquals(setOf("sos", "message"), history(HistoryTab.REQUESTS, range = HistoryRange.TODAY))
        // The query is trimmed, case-blind, and skips rows without the field.
        assertEquals(setOf("blocked"), history(HistoryTab.THREATS, query = "  bank "))
        // Counts only scam-resolved rows: blocked, not the pending scam or wasMe.
        assertEquals(1, RequestBuckets.blockedScams(list))
    }

    @Test
    fun safetyAlertsShowAsHeldOnlyWithTheSosSwitchNotOff() {
        // No rights map gives no result.
        assertNull(caregiverRightsShown(null, true))
        val rights = mapOf("SAFETY_ALERTS" to true, "WELLBEING_SUMMARY" to true)
        assertEquals(
            mapOf("SAFETY_ALERTS" to false, "WELLBEING_SUMMARY" to true, "MEDICATION_ADHERENCE" to false),
            caregiverRightsShown(rights, false),
        )
        // A null switch counts as not off, so the granted safety right shows as held.
        assertEquals(true, caregiverRightsShown(rights, null)!!["SAFETY_ALERTS"])
    }

    @Test
    fun relativeTimeStepsFromMinutesToHoursToDays() {
        val ctx: Context = ApplicationProvider.getApplicationContext()
        fun ago(t: LocalDateTime) = formatRelativeTime(ctx, ms(t), ms(now))
        // Five minutes in the future still reads as just now.
        assertEquals("just now", ago(now.plusMinutes(5)))
        assertEquals("59 min ago", ago(now.minusMinutes(59)))
        // 00:30 is 13.5 hours before 14:00 and shows 13 h, so partial hours are dropped.
        assertEquals("13 h ago", ago(now.withHour(0).withMinute(30)))
        // Before midnight is yesterday, even under a day ago.
        assertEquals("yesterday", ago(now.minusDays(1).withHour(23)))
        assertEquals("3 days ago", ago(now.minusDays(3)))
    }
}
