/*
 * Room entity for the medication_logs table, where each row links a medication id and date to a
 * scheduled time, a nullable taken time and snooze state.
 */
package com.pritevo.app.medication

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.time.LocalDate
import java.time.LocalTime

@Entity(tableName = "medication_logs")
data class MedicationLog(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val medicationId: Int,
    val date: LocalDate,
    val scheduledTime: LocalTime,
    val takenTime: LocalTime?,
    val snoozed: Boolean = false,
    val snoozedUntil: LocalTime? = null
)
