/*
 * Outcome of HostJoinFlow.join: server response, typed redeem failure, or locally rejected input.
 */
package com.pritevo.app.net

sealed interface HostJoinResult {
    data class Joined(val response: RedeemHostResponse) : HostJoinResult
    data class Failed(val failure: HostRedeemFailure) : HostJoinResult
    data object MissingFields : HostJoinResult
}
