package com.pritevo.app.family.net

import kotlinx.serialization.Serializable

// ── Caregiver request body ────────────────────────────────────────────────────
@Serializable
data class RedeemCaregiverBody(
    val code: String,
    val name: String,
)
