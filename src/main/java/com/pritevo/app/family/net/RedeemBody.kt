package com.pritevo.app.family.net

import kotlinx.serialization.Serializable

// ── Family request bodies ─────────────────────────────────────────────────────
@Serializable
data class RedeemBody(
    val code: String,
    val name: String,
    val relationship: String? = null,
)
