package com.pritevo.app.family.ui

import java.time.LocalTime

/** Eén vandaag-gebeurtenis voor de tijdlijn. */
data class DayEvent(
    val time: LocalTime,
    val eventType: String,
    val summary: String,
)
