package com.pritevo.app.proactive

import com.pritevo.app.voice.HybridSpeechManager
import com.pritevo.app.voice.SingleOwnerArbiter
import kotlin.jvm.internal.Ref

/**
 * Stopt de spraakherkenning en rondt de luisterbeurt af met de microfoonclaim.
 */
internal class ListenOnceNowDone(
  val speech: HybridSpeechManager,
  val micClaim: Ref.ObjectRef<SingleOwnerArbiter.Releasable?>,
) : (Throwable?) -> Unit {
  override fun invoke(cause: Throwable?) {
    // Recognition stops before the mic claim is passed on. The Throwable is ignored, so every
    // outcome finishes the same way.
    speech.stop()
    listenOnceNowOnDone(micClaim)
  }
}
