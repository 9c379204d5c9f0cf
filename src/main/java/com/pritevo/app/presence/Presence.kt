package com.pritevo.app.presence

import java.time.LocalDate

/** The confirmed home network wins; otherwise the one learned from night observations. */
fun resolveHome(
    confirmed: String?,
    observations: List<NightObservation>,
    today: LocalDate,
): String? = confirmed
    ?: HomeNetworkLearning.confirmedHome(observations, today)
