package com.pritevo.app.net

import kotlinx.serialization.Serializable

/** API-sourced response (serialized): the invite code + its expiry in hours (default 48). */
@Serializable
data class HostInviteResponse(
    val code: String,
    val expiresInHours: Int = 48,
)
