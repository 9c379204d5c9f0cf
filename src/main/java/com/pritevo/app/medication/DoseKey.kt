package com.pritevo.app.medication

import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import kotlin.text.Regex

/**
 * 알림 트리거 1건을 슬롯 단위로 가리키는 키 (PUBLIC)
 *
 * 슬롯은 약 ID + 날짜 + 시각으로 구성된다.
 */
data class DoseKey(
    val medicationId: Int,
    val date: LocalDate,
    val slot: LocalTime
) {
    /** 영속화(slotDay) 형식 - 예: "2026-07-04" */
    val slotDay: String get() = date.toString()

    /** 영속화(slotTime) 형식 - "%02d:%02d" 고정 자리수 */
    val slotTime: String get() = "%02d:%02d".format(slot.hour, slot.minute)

    companion object {
        // Fixed-width patterns accept only the exact forms slotDay and slotTime write, so "7:05"
        // or "08:00:30" are rejected.
        private val DAY = Regex("""^\d{4}-\d{2}-\d{2}$""")
        private val TIME = Regex("""^([01]\d|2[0-3]):[0-5]\d$""")

        /**
         * 영속화된 컬럼에서 슬롯을 재구성한다 (PUBLIC).
         *
         * 형식 불일치/파싱 실패 시 null 을 돌려준다.
         */
        fun parse(medicationId: Int, slotDay: String?, slotTime: String?): DoseKey? {
            if (slotDay == null || slotTime == null) return null
            if (!DAY.matches(slotDay) || !TIME.matches(slotTime)) return null
            // The pattern still lets through a day like February 30; runCatching turns that parse
            // failure into null instead of throwing.
            val date = runCatching { LocalDate.parse(slotDay) }.getOrNull() ?: return null
            val slot = runCatching { LocalTime.parse(slotTime) }.getOrNull() ?: return null
            return DoseKey(medicationId, date, slot)
        }

        /**
         * 알림 발화 시각에서 슬롯 키를 만든다 (PUBLIC).
         *
         * 발화 시각을 날짜와 분 단위(초/나노초 절단) 시각으로 나눈다.
         */
        fun fromTriggerTime(
            medicationId: Int,
            scheduledAtMillis: Long,
            zone: ZoneId = ZoneId.systemDefault()
        ): DoseKey {
            // Keeps the raw trigger minute: a trigger at 08:00:45 gives slot 08:00, not the
            // scheduled slot that forTrigger snaps to.
            val zdt = Instant.ofEpochMilli(scheduledAtMillis).atZone(zone)
            return DoseKey(
                medicationId = medicationId,
                date = zdt.toLocalDate(),
                slot = zdt.toLocalTime().withSecond(0).withNano(0)
            )
        }

        /**
         * 트리거 기반 슬롯 키 (PUBLIC).
         *
         * [sourceReferenceId]가 null 이거나 정수가 아니면 null.
         */
        fun ofTrigger(
            sourceReferenceId: String?,
            timeOfDay: String,
            scheduledAtMillis: Long,
            zone: ZoneId = ZoneId.systemDefault()
        ): DoseKey? {
            // An empty or non-numeric reference ID yields null rather than an exception.
            val medicationId = sourceReferenceId?.toIntOrNull() ?: return null
            return forTrigger(medicationId, timeOfDay, scheduledAtMillis, zone)
        }

        /**
         * 복용 기록 시각에서 슬롯 키를 만든다 (PUBLIC).
         *
         * 날짜는 호출자가 준 값을 그대로 쓰고, 시각은 [timeOfDay]의 정시 슬롯으로 맞춘다.
         */
        fun forIntakeAt(
            medicationId: Int,
            timeOfDay: String,
            date: LocalDate,
            takenAt: LocalTime
        ): DoseKey = DoseKey(
            medicationId = medicationId,
            date = date,
            slot = MedicationSchedule.scheduledSlotFor(timeOfDay, takenAt)
        )

        /**
         * 트리거 발화 시각에서 정시 슬롯 키를 만든다 (PUBLIC).
         *
         * 날짜는 발화 날짜, 시각은 [timeOfDay]에서 발화 시각에 해당하는 정시 슬롯이다.
         */
        fun forTrigger(
            medicationId: Int,
            timeOfDay: String,
            scheduledAtMillis: Long,
            zone: ZoneId = ZoneId.systemDefault()
        ): DoseKey {
            // The zone decides the date: the same millis near midnight can fall on different days
            // in different zones.
            val zdt = Instant.ofEpochMilli(scheduledAtMillis).atZone(zone)
            return DoseKey(
                medicationId = medicationId,
                date = zdt.toLocalDate(),
                slot = MedicationSchedule.scheduledSlotFor(timeOfDay, zdt.toLocalTime())
            )
        }
    }
}
