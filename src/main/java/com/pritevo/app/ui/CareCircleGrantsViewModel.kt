/*
 * Builds one grant summary for each non-parent member by joining three injected fetches in memory,
 * and flips a single grant through the injected setter. loadState reads members, grants and the
 * access log once each, then matches them by member id.
 */
package com.pritevo.app.ui

import com.pritevo.app.net.CareCircleAccessEntryDto
import com.pritevo.app.net.CareCircleGrantDto
import com.pritevo.app.net.CircleMemberDto

/**
 * Loads and toggles care-circle grants per member.
 * Data access is injected as lambdas.
 */
class CareCircleGrantsViewModel(
    private val fetchMembers: suspend () -> List<CircleMemberDto>,
    private val fetchGrants: suspend () -> List<CareCircleGrantDto>,
    private val fetchAccessLog: suspend () -> List<CareCircleAccessEntryDto>,
    private val setGrant: suspend (granteeMemberId: String, domain: String, active: Boolean) -> Unit,
) {
    suspend fun loadState(): List<CareCircleMemberGrants> {
        // Members whose role is exactly "parent" get no entry.
        val members = fetchMembers().filter { it.role != "parent" }
        val grants = fetchGrants()
        val access = fetchAccessLog()

        return members.map { member ->
            val memberGrants = grants.filter { it.granteeMemberId == member.id }
            val memberAccess = access.filter { it.actorMemberId == member.id }
            // A grant is on only when its status is "active". lastAccessed holds the newest
            // accessedAt for each granted domain, or null if that domain has no log entries.
            CareCircleMemberGrants(
                memberId = member.id,
                memberName = member.name,
                grants = memberGrants.associate { it.domain to (it.status == "active") },
                lastAccessed = memberGrants.associate { grant ->
                    grant.domain to memberAccess.filter { it.domain == grant.domain }.maxOfOrNull { it.accessedAt }
                },
            )
        }
    }

    suspend fun toggleGrant(memberId: String, domain: String, currentlyActive: Boolean) {
        // Writes the opposite of currentlyActive and does not reload state.
        setGrant(memberId, domain, !currentlyActive)
    }
}
