package com.pritevo.app.memory

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Een patroon uit een dagboekgebeurtenis, gekoppeld aan weekdagen en een
 * tijd van de dag. Wordt gebruikt voor proactieve vragen.
 */
@Entity(tableName = "journal_pattern")
data class JournalPattern(
    @PrimaryKey val id: String,
    /** Bron dagboek-event */
    val journalEventId: String,
    /** Korte beschrijving van het patroon. */
    val description: String,
    /** Wat Narea proactief gaat vragen. */
    val spokenMessage: String,
    /** Optionele vraag-varianten. */
    val spokenVariations: String? = null,
    /** Korte variant voor weergave in beeld. */
    val visualMessage: String,
    /** Tijdvak waarin dit patroon voorkomt. */
    val timeOfDay: String,
    /** Weekdagen waarop dit patroon voorkomt. */
    val daysOfWeek: String,
    val active: Boolean = true,
    val createdAt: Long,
)
