package com.pritevo.app.net

import kotlinx.serialization.Serializable

/** An activity event as sent over the wire. */
@Serializable
data class ActivityEventWire(val timestamp: Long, val eventType: String)
