package com.pritevo.app.net

import kotlinx.serialization.Serializable

/**
 * 긴급 위치 publish body.
 *
 * `status` 만 필수이며, 나머지 필드는 없으면 null 로 둔다.
 */
@Serializable
data class EmergencyLocationBody(
    val status: String,
    val lat: Double? = null,
    val lon: Double? = null,
    val accuracyM: Double? = null,
    val at: Long? = null,
    val reason: String? = null,
)
