package com.pritevo.app.voice

import android.media.AudioAttributes
import android.media.AudioManager

/** Pure audio routing for self-speech. Normal answers go to the media stream
 *  (USAGE_MEDIA / STREAM_MUSIC), alarms-with-voice to the alarm stream. */
object SpeechStreams {
    /**
     * One channel drives both the usage and the stream type, so the two can't disagree.
     */
    enum class Channel { MEDIA, ALARM }

    fun channelFor(alarm: Boolean): Channel =
        if (alarm) Channel.ALARM else Channel.MEDIA

    /**
     * The usage is for AudioAttributes on playback.
     */
    fun usageFor(channel: Channel): Int = when (channel) {
        Channel.MEDIA -> AudioAttributes.USAGE_MEDIA
        Channel.ALARM -> AudioAttributes.USAGE_ALARM
    }

    /**
     * The stream type is for AudioManager volume calls.
     */
    fun streamFor(channel: Channel): Int = when (channel) {
        Channel.MEDIA -> AudioManager.STREAM_MUSIC
        Channel.ALARM -> AudioManager.STREAM_ALARM
    }

    fun usageFor(alarm: Boolean): Int = usageFor(channelFor(alarm))

    fun streamFor(alarm: Boolean): Int = streamFor(channelFor(alarm))
}
