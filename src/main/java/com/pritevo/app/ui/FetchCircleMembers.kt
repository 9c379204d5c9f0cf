/*
 * Calls the circle endpoint for a household and returns just its member list.
 */
package com.pritevo.app.ui

import com.pritevo.app.net.CircleMemberDto
import com.pritevo.app.net.NareaApi

suspend fun fetchCircleMembers(api: NareaApi, householdId: String): List<CircleMemberDto> {
    return api.circle(householdId).members
}
