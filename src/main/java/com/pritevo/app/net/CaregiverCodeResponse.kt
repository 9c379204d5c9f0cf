/*
 * Serializable caregiver code with its lifetime in hours; decoding requires both fields, since
 * neither has a default.
 */
package com.pritevo.app.net

import kotlinx.serialization.Serializable

@Serializable
data class CaregiverCodeResponse(
    val caregiverCode: String,
    val expiresInHours: Int,
)
