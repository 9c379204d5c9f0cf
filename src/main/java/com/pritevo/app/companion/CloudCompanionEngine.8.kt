package com.pritevo.app.companion

import android.content.Context
import com.pritevo.app.memory.MemoryContext
import com.pritevo.app.proactive.CrisisMode
import kotlinx.serialization.Serializable

class CloudCompanionEngine(private val context: Context) : CompanionEngine {

    private companion object

    /** Request body sent with every chat turn. */
    @Serializable
    private class ChatBody(
        val name: String?,
        val messages: List<BrainMessage>,
        val userId: String? = null,
        val householdId: String? = null,
        val conversationMode: Boolean = false,
        /** UI language tag, e.g. "en-ZA" or bare "en". */
        val language: String? = null,
        val country: String? = null,
        val memoryContext: MemoryContext? = null,
        val agendaUpcoming: List<AgendaWire> = emptyList(),
        val medications: List<MedicationWire> = emptyList(),
        /** Current grocery list; null when it isn't known. */
        val groceryCurrent: List<String>? = null,
        val force_add: Boolean = false,
        val force_add_item: String? = null,
        val single_turn_check: Boolean = false,
        val proactive_follow_up: Boolean = false,
        /** Custom companion name; null when none is set. */
        val companionName: String? = null,
        /** Mid-crisis state; null outside a crisis. */
        val crisis: CrisisMode.RequestPayload? = null,
        val clientCapabilities: List<String> = emptyList(),
        val pendingRestUntilIso: String? = null,
    )

    /** Response returned by the chat endpoint. */
    @Serializable
    private class ChatResponse(
        val reply: String? = null,
        /** Text meant to be spoken aloud. */
        val spokenResponse: String? = null,
        /** Text meant to be shown on screen. */
        val displayResponse: String? = null,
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
        /** Mid-crisis flow position. */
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
        /** Per-item outcome for a grocery batch awaiting confirmation. */
        val grocery_confirm_items: List<GroceryItemWire>? = null,
        val agenda_confirm_item: AgendaConfirmItemWire? = null,
    )
}
