package com.pritevo.app.companion

import kotlinx.serialization.Serializable

class CloudCompanionEngine : CompanionEngine {
    private companion object

    /**
     * Defaults let decoding succeed when a field is absent, leaving it empty.
     */
    @Serializable
    private data class DayCheckShiftWire(
        val check: String = "",
        val time: String = "",
    )

    @Serializable
    private data class FollowUpAction(
        val event: String = "",
        val followUpDate: String = "",
    )

}
