/*
 * Serializable record of one access entry: the acting member id, the domain, and accessedAt as a
 * Long.
 */
package com.pritevo.app.net

import kotlinx.serialization.Serializable

@Serializable
data class CareCircleAccessEntryDto(
    val actorMemberId: String,
    val domain: String,
    val accessedAt: Long,
)
