package com.pritevo.app.voicemessage

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import java.io.File

/**
 * Records a short voice note to a cache-dir file as AAC in an MP4 container.
 */
class VoiceRecorder(private val context: Context) {

    private var recorder: MediaRecorder? = null
    private var target: File? = null

    /** Hard stop for the recording length. */
    val maxSeconds = 60

    fun start(): File {
        // Releases any running recorder and deletes its draft first.
        cancel()
        // Drops a leftover draft so stop() measures only this recording.
        val file = File(context.cacheDir, DRAFT_NAME).apply { delete() }
        val rec = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context) else @Suppress("DEPRECATION") MediaRecorder()
        rec.setAudioSource(MediaRecorder.AudioSource.MIC)
        rec.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        rec.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        rec.setAudioChannels(1)
        rec.setAudioEncodingBitRate(32_000)
        rec.setAudioSamplingRate(22_050)
        // In milliseconds: 60000.
        rec.setMaxDuration(maxSeconds * 1000)
        rec.setOutputFile(file.absolutePath)
        try {
            rec.prepare()
            rec.start()
        } catch (e: Exception) {
            rec.release()
            file.delete()
            throw e
        }
        recorder = rec
        target = file
        return file
    }

    /** Finalizes the recording and returns the file, or null if nothing was captured. */
    fun stop(): File? {
        val rec = recorder ?: return null
        // stop() throws when nothing was captured; release must still run.
        runCatching { rec.stop() }
        runCatching { rec.release() }
        recorder = null
        // target stays set, so a later cancel() or start() deletes the returned file.
        return target?.takeIf { it.length() > 0 }
    }

    /** Tears everything down without producing a file (discard). */
    fun cancel() {
        recorder?.let {
            runCatching { it.stop() }
            runCatching { it.release() }
        }
        recorder = null
        target?.delete()
        target = null
    }

    private companion object {
        const val DRAFT_NAME = "voice-draft.m4a"
    }
}
