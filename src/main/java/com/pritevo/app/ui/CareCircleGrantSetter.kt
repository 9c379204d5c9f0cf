package com.pritevo.app.ui

import com.pritevo.app.net.NareaApi

/**
 * Sets or clears one care-circle grant for a member and domain of the household,
 * sister of [CareCircleAccessLoader].
 */
internal class CareCircleGrantSetter(
    private val careCircleApi: NareaApi,
    private val careCircleHouseholdId: String,
) {
    /** Send one `(memberId, domain, active)` change for the household. */
    suspend operator fun invoke(
        memberId: String,
        domain: String,
        active: Boolean,
    ) {
        // The household id is fixed at construction, so one setter only ever changes grants within
        // that household.
        careCircleApi.setCareCircleGrant(careCircleHouseholdId, memberId, domain, active)
    }
}
