/*
 * Requests the care-circle grants for one household and returns only the grants list from the
 * response.
 */
package com.pritevo.app.ui

import com.pritevo.app.net.CareCircleGrantDto
import com.pritevo.app.net.NareaApi

suspend fun fetchCareCircleGrants(api: NareaApi, householdId: String): List<CareCircleGrantDto> {
    return api.careCircleGrants(householdId).grants
}
