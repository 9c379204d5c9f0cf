package com.pritevo.app.family.ui

/** Uitkomst van een purge. */
sealed interface PurgeResult {
    data object Done : PurgeResult
    /**
     * Only a failure carries a reason; success is one shared object.
     */
    data class Failed(val failure: PurgeFailure) : PurgeResult
}
