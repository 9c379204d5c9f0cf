package com.pritevo.app.memory

import kotlinx.serialization.Serializable

/** Samengevatte herinnering met type en zekerheid. */
@Serializable
data class MemorySummary(
    val summary: String,
    val type: String,
    val confidence: Double,
)
