package com.pritevo.app.companion

import kotlin.coroutines.CoroutineContext

/** Same as [NoOpCancelHandler], for the streaming path's own continuation. */
internal object NoOpStreamingCancelHandler : (Throwable, CloudCompanionEngine.ChatResponse, CoroutineContext) -> Unit {
    /**
     * Runs only if cancellation races the resume; the decoded response holds nothing to release.
     */
    override fun invoke(
        cause: Throwable,
        result: CloudCompanionEngine.ChatResponse,
        context: CoroutineContext,
    ) {
        // Nothing to release on cancellation.
    }
}
