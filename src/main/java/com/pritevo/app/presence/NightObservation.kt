package com.pritevo.app.presence

import java.time.LocalDate

/** One night's Wi-Fi observation, the input to home network learning. */
data class NightObservation(
    val date: LocalDate,
    /** The network identity seen that night. */
    val fingerprint: String,
)
