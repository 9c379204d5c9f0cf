package com.pritevo.app.shield

import com.pritevo.app.shield.pack.LiveVerdict
import com.pritevo.app.shield.pack.ShieldPackRuntime

/**
 * Decorates an inner scorer with the shield pack's live verdict. The inner
 * assessment and the live verdict are joined by [LiveShieldDecision]; a failing
 * live lookup is treated as no verdict.
 */
class PackLiveScorer(
  private val inner: ScamScorer,
  private val live: (IncomingMessage) -> LiveVerdict? = {
    ShieldPackRuntime.liveDecision(it.text, it.sourcePackage)
  },
) : ScamScorer {

  override fun assess(message: IncomingMessage): ScamAssessment {
    val own = inner.assess(message)
    // A failing live lookup becomes a null verdict. Exceptions from inner.assess are not caught
    // and propagate.
    val v = runCatching { live(message) }.getOrNull()
    // This scorer never passes a prior escalation.
    return LiveShieldDecision.apply(
      message = message,
      own = own,
      model = null,
      live = v,
    )
  }
}
