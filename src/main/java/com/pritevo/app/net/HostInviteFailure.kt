/*
 * Sealed set of failure kinds for a host invite request; Other covers errors lacking a parsed
 * status and body.
 */
package com.pritevo.app.net

/** Failure branches of a host invite request. */
sealed interface HostInviteFailure {
    data object RateLimited : HostInviteFailure
    data object NotAllowed : HostInviteFailure
    data object TryAgain : HostInviteFailure
    data object Disconnected : HostInviteFailure
    data object Other : HostInviteFailure
    data object LimitReached : HostInviteFailure
    /**
     * The only branch carrying data, a list of names.
     */
    data class UpdateRequired(val names: List<String>) : HostInviteFailure
}
