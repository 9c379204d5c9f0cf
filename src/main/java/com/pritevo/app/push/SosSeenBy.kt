package com.pritevo.app.push

/** Quem viu o SOS: nome, parentesco e se ligou. */
data class SosSeenBy(
    val name: String,
    val relationship: String?,
    val called: Boolean,
)
