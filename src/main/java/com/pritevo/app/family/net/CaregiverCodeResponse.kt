/*
 * Serializable caregiver code reply; absent fields default to 48 expiry hours and no scopes.
 */
package com.pritevo.app.family.net

import kotlinx.serialization.Serializable

@Serializable
data class CaregiverCodeResponse(
    val caregiverCode: String,
    val expiresInHours: Int = 48,
    val scopeIds: List<String> = emptyList(),
)
