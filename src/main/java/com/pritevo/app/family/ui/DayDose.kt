package com.pritevo.app.family.ui

import java.time.LocalTime

/** Eén medicijn-slot van vandaag, met afleid-status. */
data class DayDose(
    val medicationId: Int,
    val name: String,
    val dosage: String,
    val slot: LocalTime,
    val status: DoseStatus,
    val takenAt: LocalTime?,
)
