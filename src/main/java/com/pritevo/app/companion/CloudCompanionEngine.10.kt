package com.pritevo.app.companion

import com.pritevo.app.agenda.AgendaRepository
import kotlinx.serialization.Serializable

/**
 * Companion engine whose replies come from a backend. Every ChatResponse field has a default, so a
 * reply that omits any key still decodes, with empty text, false flags and null actions. Property
 * names double as the JSON keys, snake_case ones included, so renaming a property changes which
 * key the backend must send.
 */
class CloudCompanionEngine(private val agenda: AgendaRepository) : CompanionEngine {
    /**
     * Starts false. This engine-level state is separate from the per-reply conversationMode flag
     * in ChatResponse.
     */
    private var conversationMode = false

    // Reply model sent back by the backend; every action field is optional.
    @Serializable
    private data class ChatResponse(
        val reply: String = "",
        val spokenResponse: String = "",
        val displayResponse: String = "",
        val agenda: AgendaAction? = null,
        val call: CallAction? = null,
        val emergencyDial: String? = null,
        val alarm: AlarmAction? = null,
        val reminder: ReminderAction? = null,
        val dayCheckShift: DayCheckShiftWire? = null,
        val houseRule: HouseRuleWire? = null,
        val houseRules: List<String>? = null,
        val rememberPerson: RememberPersonWire? = null,
        val grocery: GroceryAction? = null,
        val pendingMemoryId: String? = null,
        val url: String? = null,
        val familyMessage: String? = null,
        val quietUntilIso: String? = null,
        val quietReason: String? = null,
        val quietRequest: String? = null,
        val restProposalUntilIso: String? = null,
        val restRequest: String? = null,
        val restUntilIso: String? = null,
        val conversationMode: Boolean = false,
        val checkAnswered: Boolean? = null,
        val askAgainAt: String? = null,
        val hostDistressed: Boolean = false,
        val distressKind: String? = null,
        val crisisStep: String? = null,
        val crisisQuestion: String? = null,
        val followUp: FollowUpAction? = null,
        val medicationTaken: MedicationTakenAction? = null,
        val wellbeingConcern: WellbeingConcernAction? = null,
        val sleepQuality: String? = null,
        val voiceMessageFrom: String? = null,
        val voiceSituation: String? = null,
        val familyAlert: String? = null,
        val grocery_pending_confirmation: GroceryPendingConfirmationWire? = null,
        val grocery_confirm_items: List<GroceryItemWire> = emptyList(),
        val agenda_confirm_item: AgendaConfirmItemWire? = null,
    )
}
