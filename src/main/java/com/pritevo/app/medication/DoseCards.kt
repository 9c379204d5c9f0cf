package com.pritevo.app.medication

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime

/**
 * 복용 카드의 미복용 슬롯/복용 상태를 계산한다 (PUBLIC)
 *
 * 여기에는 Android/Room 런타임 import 가 없다 — 카드 목록(하루 치)을 만드는 순수 함수들이다.
 */
object DoseCards {

    /**
     * [slot]이 [logs] 중 하나로 커버되는(=기록된) 슬롯인지 판단한다 (PUBLIC).
     */
    fun isCovered(slot: LocalTime, slots: List<LocalTime>, logs: List<IntakeLog>): Boolean =
        MedicationSchedule.isCoveredByIntake(slot, slots, logs)

    /** 슬롯 계산에 필요한 약 1개의 데이터 - ID, 복용 시각 문자열, 복용 시작 시각 */
    data class Med(
        val id: Int,
        val timeOfDay: String,
        val startAt: LocalDateTime?
    )

    /**
     * Lists today's slots that have begun and are not covered by any log, earliest slot first,
     * with ties ordered by medication ID so the card order stays stable.
     */
    fun openDoses(
        meds: List<Med>,
        logsByMed: Map<Int, List<IntakeLog>>,
        now: LocalDateTime
    ): List<DoseKey> {
        val nowLocal = now.toLocalTime()
        val todayDate = now.toLocalDate()
        val open = mutableListOf<DoseKey>()
        for (med in meds) {
            val slots = MedicationSchedule.slotsFor(med.timeOfDay)
            // A medication with no log entry counts as nothing taken, so all of its begun slots
            // stay open.
            val logs = logsByMed[med.id] ?: emptyList()
            open += MedicationSchedule.slotsToday(med.timeOfDay, todayDate, med.startAt)
                .filter { it <= nowLocal }
                .filter { !isCovered(it, slots, logs) }
                .map { DoseKey(med.id, todayDate, it) }
        }
        return open.sortedWith(compareBy<DoseKey> { it.slot }.thenBy { it.medicationId })
    }

    /**
     * 오늘 이미 시작된 슬롯이 하나라도 있고 미복용 슬롯이 하나도 없으면 true (PUBLIC).
     */
    fun allBegunTaken(
        meds: List<Med>,
        logsByMed: Map<Int, List<IntakeLog>>,
        now: LocalDateTime
    ): Boolean {
        val todayDate = now.toLocalDate()
        val nowLocal = now.toLocalTime()
        val anyBegun = meds.any { med ->
            MedicationSchedule.slotsToday(med.timeOfDay, todayDate, med.startAt)
                .any { it <= nowLocal }
        }
        // Without anyBegun, a time before the day's first slot would also give an empty open list
        // and read as all taken.
        return anyBegun && openDoses(meds, logsByMed, now).isEmpty()
    }
}
