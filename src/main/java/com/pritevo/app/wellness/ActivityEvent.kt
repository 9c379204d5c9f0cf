/*
 * Room entity for one activity_log row; an id of 0 lets Room assign the key.
 */
package com.pritevo.app.wellness

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "activity_log")
data class ActivityEvent(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val timestamp: Long,
    val eventType: String,
)
