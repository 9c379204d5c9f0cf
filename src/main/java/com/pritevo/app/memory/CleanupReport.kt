package com.pritevo.app.memory

/** Counts of what a cleanup run did. */
data class CleanupReport(
    val relationsFixed: Int,
    val superseded: Int,
    val reclassified: Int,
    val expired: Int,
    val birthdaysAdded: Int,
    val resynced: Int,
    val pendingReclassify: Int,
    val candidatesSettled: Int = 0,
)
