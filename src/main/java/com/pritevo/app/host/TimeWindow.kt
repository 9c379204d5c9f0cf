package com.pritevo.app.host

import kotlinx.serialization.Serializable

/**
 * A time window given by its [start] and [end] strings.
 */
@Serializable
data class TimeWindow(val start: String, val end: String)
