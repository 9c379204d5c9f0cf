package com.pritevo.app.medication

/**
 * 투약 카드에 표시할 항목 - 하나의 복용 슬롯 + 그에 대한 약물 정보
 */
data class DoseCardItem(
    val dose: DoseKey,
    val medication: Medication
)
