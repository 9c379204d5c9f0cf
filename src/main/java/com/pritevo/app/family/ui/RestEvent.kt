package com.pritevo.app.family.ui

import java.time.Instant

/** Eén event met type, optioneel onderwerp en tijdstip. */
data class RestEvent(
    val type: String,
    val subject: String?,
    val at: Instant?,
)
