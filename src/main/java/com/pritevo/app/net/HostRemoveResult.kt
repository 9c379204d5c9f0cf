/*
 * Outcome of requestHostRemoval: Removed on success, otherwise Failed with a status-mapped reason.
 */
package com.pritevo.app.net

sealed interface HostRemoveResult {
    data object Removed : HostRemoveResult
    data class Failed(val failure: HostRemoveFailure) : HostRemoveResult
}
