package com.pritevo.app.net

import kotlinx.serialization.Serializable

/** Request body wrapping a list of activity events. */
@Serializable
internal data class ActivityEventsSyncBody(val events: List<ActivityEventWire>)
