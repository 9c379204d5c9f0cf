package com.pritevo.app.companion

import kotlinx.serialization.Serializable

class CloudCompanionEngine(private val baseUrl: String) : CompanionEngine {

    private companion object

    /**
     * Every field has a default, so absent keys still decode.
     */
    @Serializable private data class AlarmAction(
        val time: String = "",
        val label: String = "Alarm",
        val removeQuery: String = ""
    )

    @Serializable private data class AgendaConfirmItemWire(
        val title: String = "",
        val whenIso: String = ""
    )

    /**
     * Decoding fails if title or dateIso is absent, while a missing timeIso decodes as null.
     */
    @Serializable private data class AgendaEventWire(
        val title: String,
        val dateIso: String,
        val timeIso: String? = null
    )

}
