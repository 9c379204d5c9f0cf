@file:JvmName("HostRemovalKt")

package com.pritevo.app.net

import java.util.concurrent.CancellationException

/**
 * Run a removal call and map exceptions with [HostRemoval.failure].
 * [CancellationException] is rethrown first.
 */
suspend fun requestHostRemoval(call: suspend () -> Unit): HostRemoveResult = try {
    call()
    HostRemoveResult.Removed
} catch (e: CancellationException) {
    // Rethrown so a cancelled coroutine stays cancelled instead of returning Failed.
    throw e
} catch (e: Exception) {
    // Only the status is used; the body is ignored.
    val (status) = HostErrors.statusAndBody(e)
        ?: return HostRemoveResult.Failed(HostRemoveFailure.OTHER)
    HostRemoveResult.Failed(HostRemoval.failure(status))
}
