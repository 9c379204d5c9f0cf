package com.pritevo.app.reminder

import kotlinx.serialization.Serializable

/** Body do envio periódico ao servidor: os agregados de telemetria de lembretes. */
@Serializable
data class ReminderStatsBody(val rows: List<ReminderStatRow>)
