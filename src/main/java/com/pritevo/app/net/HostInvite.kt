package com.pritevo.app.net

import com.pritevo.app.family.net.HostDto
import com.pritevo.app.family.net.Member
import java.util.concurrent.CancellationException

suspend fun requestHostInvite(call: suspend () -> HostInviteResponse): HostInviteResult =
    try {
        val response = call()
        HostInviteResult.Code(code = response.code, expiresInHours = response.expiresInHours)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Only the parsed status and error body reach classification; without them the failure is Other.
        val (status, error) = HostErrors.statusAndBody(e) ?: return HostInviteResult.Failed(HostInviteFailure.Other)
        HostInviteResult.Failed(HostErrors.invite(status, error))
    }

/**
 * Resolves the own member id. Priority:
 * 1) the session memberId;
 * 2) the memberId of the hosts row matching the household;
 * 3) the single parent of the household when hosts is empty.
 * Never matches by display name.
 */
fun resolveOwnMemberId(
    sessionMemberId: String?,
    sessionHouseholdId: String,
    hosts: List<HostDto>,
    members: List<Member>,
): String? {
    sessionMemberId?.let { return it }
    hosts.find { it.scopeId == sessionHouseholdId }?.let { return it.memberId }
    // The parent fallback applies only to an empty hosts list; hosts without a matching household
    // give null.
    if (hosts.isEmpty()) {
        val parents = members.filter { it.role == "parent" }
        // No parent or several parents is ambiguous, so null.
        if (parents.size == 1) return parents[0].id
    }
    return null
}
