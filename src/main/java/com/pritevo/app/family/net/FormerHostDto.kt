package com.pritevo.app.family.net

import kotlinx.serialization.Serializable

/**
 * A former host. Only [scopeId] is required; the other fields fall back to
 * their defaults when absent.
 */
@Serializable
data class FormerHostDto(
    val scopeId: String,
    val name: String = "",
    val retiredAt: Long = 0,
    val purged: Boolean = false,
)
