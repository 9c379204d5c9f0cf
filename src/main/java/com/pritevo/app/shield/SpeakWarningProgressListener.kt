package com.pritevo.app.shield

import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import com.pritevo.app.voice.SingleOwnerArbiter
import kotlin.jvm.internal.Ref

/**
 * Both done and error release the claim and shut down the engine, so every ending frees the claim.
 */
internal class SpeakWarningProgressListener(
    private val ttsClaim: SingleOwnerArbiter.Releasable,
    private val tts: Ref.ObjectRef<TextToSpeech?>,
) : UtteranceProgressListener() {
  override fun onStart(utteranceId: String?) = Unit

  override fun onDone(utteranceId: String?) {
    releaseAndShutdown(ttsClaim, tts)
  }

  @Deprecated("Deprecated in API")
  override fun onError(utteranceId: String?) {
    releaseAndShutdown(ttsClaim, tts)
  }
}
