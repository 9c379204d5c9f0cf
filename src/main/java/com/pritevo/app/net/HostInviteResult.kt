package com.pritevo.app.net

/**
 * requestHostInvite rethrows cancellation instead of wrapping it in this result.
 */
sealed interface HostInviteResult {
    /** An invite code + how long it's valid. */
    data class Code(val code: String, val expiresInHours: Int) : HostInviteResult

    /** A failure, classified into the failure branches. */
    data class Failed(val failure: HostInviteFailure) : HostInviteResult
}
