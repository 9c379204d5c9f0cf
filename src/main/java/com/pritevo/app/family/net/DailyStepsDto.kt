package com.pritevo.app.family.net

import kotlinx.serialization.Serializable

/**
 * 일일 걸음 수 데이터를 서버와 주고받기 위한 DTO
 */
@Serializable
data class DailyStepsDto(
    val householdId: String,
    val date: Long,
    val stepCount: Int,
    val activityMinutes: Int = 0
)
