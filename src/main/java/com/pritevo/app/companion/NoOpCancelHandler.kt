package com.pritevo.app.companion

import kotlin.coroutines.CoroutineContext

/**
 * `onCancellation` handler passed when resuming the non-streaming call's
 * continuation. It does nothing.
 */
internal object NoOpCancelHandler : (Throwable, CloudCompanionEngine.ChatResponse, CoroutineContext) -> Unit {
    /**
     * Runs only if cancellation races the resume; a decoded ChatResponse holds nothing to release.
     */
    override fun invoke(
        cause: Throwable,
        result: CloudCompanionEngine.ChatResponse,
        context: CoroutineContext,
    ) {
        // Nothing to release on cancellation.
    }
}
