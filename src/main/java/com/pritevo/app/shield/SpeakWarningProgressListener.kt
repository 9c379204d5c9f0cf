/*
 * Ends a spoken warning: when text-to-speech finishes or fails, the held claim is released and the
 * engine is shut down. The engine is read from the shared reference at callback time, not when the
 * listener is made.
 */
package com.pritevo.app.shield

import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import com.pritevo.app.voice.SingleOwnerArbiter
import kotlin.jvm.internal.Ref

internal class SpeakWarningProgressListener(
    private val ttsClaim: SingleOwnerArbiter.Releasable,
    private val tts: Ref.ObjectRef<TextToSpeech?>,
) : UtteranceProgressListener() {
  override fun onStart(utteranceId: String?) = Unit

  override fun onDone(utteranceId: String?) {
    releaseAndShutdown(ttsClaim, tts.element)
  }

  @Deprecated("Deprecated in API")
  override fun onError(utteranceId: String?) {
    releaseAndShutdown(ttsClaim, tts.element)
  }
}

internal fun releaseAndShutdown(ttsClaim: SingleOwnerArbiter.Releasable, tts: TextToSpeech?) {
    ttsClaim.release()
    // The claim is released first; a null engine means only the claim is released.
    tts?.shutdown()
}
