/*
 * Normalizes join input, calls the injected redeem lambda, saves the returned household, member
 * and token, and maps any non-cancellation exception to a typed HostJoinResult.
 */
package com.pritevo.app.net

import java.util.concurrent.CancellationException

/**
 * Drives the join/redeem flow. The network call and the persistence step
 * are injected as lambdas.
 */
class HostJoinFlow(
    private val redeem: suspend (code: String, name: String, relationship: String?) -> RedeemHostResponse,
    private val save: (householdId: String, pairingCode: String, memberId: String, token: String?) -> Unit,
) {
    suspend fun join(code: String, name: String, relationship: String?): HostJoinResult {
        val cleanCode = code.trim().uppercase()
        val cleanName = name.trim()
        // Example: " ab1 " becomes "AB1", three characters, so MissingFields returns without
        // calling redeem.
        if (cleanCode.length < 4 || cleanName.isEmpty()) return HostJoinResult.MissingFields
        val cleanRel = relationship?.trim()?.takeIf { it.isNotEmpty() }
        return try {
            val result = redeem(cleanCode, cleanName, cleanRel)
            // Save runs only after redeem succeeds; a throw from save is mapped like a redeem
            // error.
            save(result.household.id, result.household.pairingCode, result.member.id, result.deviceToken)
            HostJoinResult.Joined(result)
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of becoming Failed.
            throw e
        } catch (e: Exception) {
            val (status, body) = HostErrors.statusAndBody(e) ?: return HostJoinResult.Failed(HostRedeemFailure.OTHER)
            HostJoinResult.Failed(HostErrors.redeem(status, body))
        }
    }
}
