/*
 * Enrollment reply; absent pinDigits or pinStepSeconds decode as 4 and 60.
 */
package com.pritevo.app.family.net

import kotlinx.serialization.Serializable

@Serializable
data class EnrollDashboardResponse(
    val totpSecret: String,
    val pinDigits: Int = 4,
    val pinStepSeconds: Int = 60,
)
