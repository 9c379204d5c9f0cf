/*
 * Same as the first stop callback: calling it stops the held speech manager.
 */
package com.pritevo.app.proactive

import com.pritevo.app.voice.HybridSpeechManager

/**
 * Stopt de spraakherkenning.
 */
internal class ListenOnceNowStopSecond(val speech: HybridSpeechManager) : () -> Unit {
  override fun invoke() {
    speech.stop()
  }
}
