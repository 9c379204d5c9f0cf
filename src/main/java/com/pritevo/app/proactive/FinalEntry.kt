package com.pritevo.app.proactive

import kotlinx.serialization.Serializable

/**
 * One ranked result entry with its key and timestamp.
 */
@Serializable
data class FinalEntry(val rank: Int, val key: String, val at: Long)
