package com.pritevo.app.companion

import com.pritevo.app.agenda.AgendaRepository
import kotlinx.serialization.Serializable

/**
 * Every ChatResponse field has a default, so kotlinx.serialization can decode a reply that carries
 * only some keys. Absent action fields come back null, absent text as an empty string, and
 * grocery_confirm_items as an empty list rather than null.
 */
class CloudCompanionEngine(
    private val agenda: AgendaRepository,
) : CompanionEngine {

    /**
     * Starts false, the same value ChatResponse.conversationMode takes when a reply omits that
     * field. It is held per engine instance.
     */
    private var conversationMode = false

    // Data holder that carries a companion reply, with its serializable fields.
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
