package com.pritevo.app.family.net

import kotlinx.serialization.Serializable

/** Protections a host device reports as off, with the time of the report. */
@Serializable
data class HostProtectionsDto(
    val memberId: String,
    val hostName: String = "",
    val reportedAt: Long = 0L,
    val off: List<OffProtectionDto> = emptyList(),
)
