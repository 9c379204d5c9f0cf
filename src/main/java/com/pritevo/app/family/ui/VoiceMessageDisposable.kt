/*
 * Gives a DisposableEffect a cleanup that first cancels the recorder and then stops the player.
 */
package com.pritevo.app.family.ui

import androidx.compose.runtime.DisposableEffectResult
import com.pritevo.app.voicemessage.VoiceMessagePlayer
import com.pritevo.app.voicemessage.VoiceRecorder

/**
 * Stops recording and playback when the screen leaves composition.
 */
internal class VoiceMessageDisposable(
    private val recorder: VoiceRecorder,
    private val player: VoiceMessagePlayer,
) : DisposableEffectResult {
    /**
     * Compose calls this when the effect leaves composition or its keys change.
     */
    override fun dispose() {
        recorder.cancel()
        player.stop()
    }
}
