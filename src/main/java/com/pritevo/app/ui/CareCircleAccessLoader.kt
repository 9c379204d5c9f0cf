package com.pritevo.app.ui

import com.pritevo.app.net.CareCircleAccessEntryDto
import com.pritevo.app.net.NareaApi

/**
 * Loads the care-circle access log for one household, as used by the settings screen.
 */
internal class CareCircleAccessLoader(
    private val careCircleApi: NareaApi,
    private val careCircleHouseholdId: String,
) {
    /** Load the household's access-log [entries]. */
    suspend operator fun invoke(): List<CareCircleAccessEntryDto> =
        careCircleApi.careCircleAccessLog(careCircleHouseholdId).entries
}
