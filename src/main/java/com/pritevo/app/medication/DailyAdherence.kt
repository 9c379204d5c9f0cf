package com.pritevo.app.medication

import java.time.LocalDate

/**
 * 테스트 가능한 약물 복용 일일 준수율 (PUBLIC, pure data)
 */
data class DailyAdherence(
    val date: LocalDate,
    val totalScheduled: Int,
    val taken: Int,
    val percentage: Int = if (totalScheduled > 0) taken * 100 / totalScheduled else 0,
    val missedMeds: List<String> = emptyList()
)
