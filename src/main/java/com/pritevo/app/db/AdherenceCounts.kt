package com.pritevo.app.db

import java.time.LocalDate

/** Queryable counts for daily adherence. */
data class AdherenceCounts(
    val date: LocalDate,
    val totalScheduled: Int,
    val taken: Int
)
