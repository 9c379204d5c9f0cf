package com.pritevo.app.health

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.time.LocalDate

/**
 * Pasos del día + minutos de actividad. [syncedToFamily] indica que ya se mandaron a la familia.
 */
@Entity(tableName = "daily_steps")
data class DailySteps(
    @PrimaryKey val date: LocalDate = LocalDate.now(),
    val steps: Int = 0,
    val activityMinutes: Int = 0,
    val syncedToFamily: Boolean = false,
)
