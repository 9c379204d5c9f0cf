@file:JvmName("FormerHostsKt")

package com.pritevo.app.family.ui

import com.pritevo.app.net.HostErrors
import java.util.concurrent.CancellationException

/** Voert de Verwijderen-call uit en zet een mislukking om naar een reden-sleutel. */
suspend fun requestPurge(call: suspend () -> Unit): PurgeResult = try {
    call()
    PurgeResult.Done
} catch (e: CancellationException) {
    throw e // coroutines moeten annulering doorlaten
} catch (e: java.lang.Exception) {
    // Without an HTTP status from HostErrors, the reason is OTHER. Only the status is used, not
    // the body.
    val http = HostErrors.statusAndBody(e)
    PurgeResult.Failed(
        if (http != null) FormerHosts.failure(http.first) else PurgeFailure.OTHER,
    )
}
