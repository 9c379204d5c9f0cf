/*
 * Checks the conversation log in a Robolectric context. Decisions recorded through DecisionLog are
 * read back as system entries next to other sources. Chat lines are filtered by time, and the
 * oldest entries drop once the cap is passed.
 */
package com.pritevo.app.debuglog

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConversationLogTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun decisionIsReadBackOnceFromTheConversationLog() {
        DecisionLog.record(ctx, DecisionLog.crisisStarted())
        // The same decision is recorded twice, yet only one "decision" entry comes back.
        DecisionLog.record(ctx, DecisionLog.crisisStarted())
        ConversationLog.record(ctx, "enrollment", "host", "ja", "accepted")

        val entries = ConversationLog.entries(ctx)
        assertEquals(listOf("decision", "enrollment"), entries.map { it.source })
        assertEquals("system", entries[0].speaker)
        assertEquals("crisis-modus gestart", entries[0].text)
        assertEquals(null, entries[0].verdict)
        assertEquals("accepted", entries[1].verdict)
        assertEquals(entries[0].conversationId, entries[1].conversationId)
    }

    @Test
    fun onlyNewerChatLinesAreUnlogged() {
        val lines = listOf(
            ConversationLog.ChatLine(true, "hoi", 100),
            ConversationLog.ChatLine(false, "dag", 200),
        )
        // A line at exactly 100 counts as logged. Only lines later than that are returned.
        assertEquals(listOf("dag"), ConversationLog.unloggedChatLines(lines, 100).map { it.text })
    }

    @Test
    fun oldestLinesDropPastTheCap() {
        repeat(ConversationLog.MAX_ENTRIES + 1) { ConversationLog.record(ctx, "chat", "host", "regel $it") }
        val entries = ConversationLog.entries(ctx)
        assertEquals(ConversationLog.MAX_ENTRIES, entries.size)
        // One line over the cap drops "regel 0", the oldest.
        assertEquals("regel 1", entries.first().text)
    }
}
