/*
 * Describes one stored medication with its dose and schedule text, display color and icon, and a
 * start and optional end date.
 */
package com.pritevo.app.medication

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.time.LocalDate

/**
 * Room generates the id on insert while it stays at its default of 0.
 */
@Entity(tableName = "medications")
data class Medication(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val name: String,
    val dosage: String,
    val timeOfDay: String,
    val frequency: String,
    val instructions: String,
    val color: String,
    val iconName: String,
    val startDate: LocalDate,
    val endDate: LocalDate?,
    val active: Boolean = true,
)
