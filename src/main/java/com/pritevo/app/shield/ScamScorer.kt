package com.pritevo.app.shield

/**
 * PackLiveScorer wraps another implementation of this interface.
 */
interface ScamScorer {
  fun assess(message: IncomingMessage): ScamAssessment
}
