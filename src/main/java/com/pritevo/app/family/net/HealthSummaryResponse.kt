/*
 * Serializable wrapper whose health field falls back to an empty HealthSummaryDto when absent.
 */
package com.pritevo.app.family.net

import kotlinx.serialization.Serializable

@Serializable
data class HealthSummaryResponse(val health: HealthSummaryDto = HealthSummaryDto())
