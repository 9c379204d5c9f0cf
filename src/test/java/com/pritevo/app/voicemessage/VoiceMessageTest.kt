/*
 * Tests family voice messages. A sync lists the household's messages, downloads each message's
 * audio with the device token, and keeps the index and files in VoiceMessageCache, from which
 * VoiceMessagePlayer plays them. A companion reply naming a sender plays that sender's cached
 * message, but an immediate second request is held back. Setup saves a household session whose id
 * and token show up in the request paths and header checked below.
 */
package com.pritevo.app.voicemessage

import android.content.Context
import android.media.MediaPlayer
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.pritevo.app.R
import com.pritevo.app.companion.CompanionReply
import com.pritevo.app.companion.ReplyActions
import com.pritevo.app.data.HouseholdSession
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class VoiceMessageTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    private val server = MockWebServer()

    @Before
    fun setUp() {
        server.start()
        System.setProperty("narea.api", server.url("/api").toString())
        // "hh1" becomes the household segment of every path, and "tok-1" becomes the
        // X-Device-Token header.
        HouseholdSession.save(ctx, "hh1", "PAIR1", "m-parent", "tok-1")
    }

    @After
    fun tearDown() {
        System.clearProperty("narea.api")
        server.shutdown()
    }

    @Test
    fun familyMessageIsFetchedCachedAndPlayed() = runBlocking {
        val audio = byteArrayOf(1, 2, 3, 4, 5)
        // MockWebServer answers in queue order: first the message list, then the audio bytes for
        // its single entry.
        server.enqueue(MockResponse().setBody(
            """{"messages":[{"id":"vm1","memberId":"m-anna","memberName":"Anna","memberRole":"child",""" +
                """"kind":"comfort","situationTag":null,"recordedAt":"2026-01-02T10:00:00Z","bytes":5}]}""",
        ))
        server.enqueue(MockResponse().setBody(Buffer().write(audio)))

        syncVoiceMessages(ctx)

        assertEquals("/api/households/hh1/voice-messages", server.takeRequest().path)
        val download = server.takeRequest()
        assertEquals("/api/households/hh1/voice-messages/vm1/audio", download.path)
        // The audio download carries the session's device token.
        assertEquals("tok-1", download.getHeader("X-Device-Token"))
        // The index keeps the sender's name from the list response.
        assertEquals(listOf("Anna"), VoiceMessageCache.index(ctx).map { it.memberName })
        val file = VoiceMessageCache.fileFor(ctx, "vm1")
        assertArrayEquals(audio, file.readBytes())

        // Registers a 500 ms duration with no preparation delay for this file. Without media info
        // for the path, ShadowMediaPlayer has nothing to play.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.absolutePath), ShadowMediaPlayer.MediaInfo(500, 0))
        var played: MediaPlayer? = null
        // Captures the MediaPlayer that VoiceMessagePlayer creates internally.
        ShadowMediaPlayer.setCreateListener { mp, _ -> played = mp }
        var finished = false
        val player = VoiceMessagePlayer()
        player.play(file) { finished = true }
        assertEquals(DataSource.toDataSource(file.absolutePath), shadowOf(played).dataSource)
        assertTrue(played!!.isPlaying)
        // Playback has started but not ended, so the callback has not fired yet.
        assertFalse(finished)
        // Moving the main looper 600 ms ahead passes the 500 ms duration, so playback completes
        // and the callback fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        assertTrue(finished)
    }

    @Test
    fun companionReplyPlaysTheAskedMessageThenTheBrakeHoldsBackAnImmediateSecondPlay() = runBlocking {
        server.enqueue(MockResponse().setBody(
            """{"messages":[{"id":"vm-brake","memberId":"m-anna","memberName":"Anna","memberRole":"child",""" +
                """"kind":"comfort","situationTag":null,"recordedAt":"2026-01-02T10:00:00Z","bytes":3}]}""",
        ))
        server.enqueue(MockResponse().setBody(Buffer().write(byteArrayOf(1, 2, 3))))
        syncVoiceMessages(ctx)
        // Names the sender of the message just synced, so the reply can find its cached file.
        val reply = CompanionReply("Ik laat het je horen.", voiceMessageFrom = "Anna")
        val played = mutableListOf<File>()
        val said = mutableListOf<String>()

        // The first apply reports true. The second's result is not checked: the lists below show
        // it neither played nor said anything.
        assertTrue(ReplyActions.apply(ctx, reply, { said += it }, playRecording = { played += it }))
        ReplyActions.apply(ctx, reply, { said += it }, playRecording = { played += it })

        assertEquals(listOf(VoiceMessageCache.fileFor(ctx, "vm-brake")), played)
        // One spoken line, the playing notice formatted with the sender's name.
        assertEquals(listOf(ctx.getString(R.string.companion_voice_message_playing, "Anna")), said)
    }
}
