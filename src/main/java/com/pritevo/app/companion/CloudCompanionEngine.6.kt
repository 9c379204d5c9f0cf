package com.pritevo.app.companion

import com.pritevo.app.memory.MemoryContext
import com.pritevo.app.proactive.CrisisMode
import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

class CloudCompanionEngine : CompanionEngine {
    private var conversationMode: Boolean = false

    /**
     * The defaults let decoding succeed when either field is absent, leaving it as an empty
     * string.
     */
    @Serializable private data class CallAction(val target: String = "", val channel: String = "")

    @OptIn(ExperimentalSerializationApi::class)
    @Serializable private class ChatBody(
        val name: String?,
        val messages: List<WireMsg>,
        val userId: String? = null,
        val householdId: String? = null,
        val conversationMode: Boolean = false,
        val language: String? = null,
        val country: String? = null,
        val memoryContext: MemoryContext? = null,
        val agendaUpcoming: List<AgendaEventWire> = emptyList(),
        val medications: List<MedicationWire> = emptyList(),
        val groceryCurrent: List<GroceryItemNowWire>? = null,
        val force_add: Boolean = false,
        val force_add_item: String? = null,
        val single_turn_check: Boolean = false,
        val proactive_follow_up: Boolean = false,
        val companionName: String? = null,
        val crisis: CrisisMode.RequestPayload? = null,
        val clientCapabilities: List<String> = listOf("multiday_rest"),
        // Written only when set, regardless of the encoder's default handling.
        @EncodeDefault(EncodeDefault.Mode.NEVER) val pendingRestUntilIso: String? = null
    )

    private companion object
}
